package com.sg2.upload.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.services.BarApiFacade;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.Console;

import io.micronaut.context.DefaultBeanContext;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.core.util.CollectionUtils;

/**
* @generated
* @description Internal implementation detail of SubCommand_Sample.
*/
@Generated
@SuppressWarnings("all")
class $SubCommand_SampleDefinition extends io.micronaut.context.AbstractBeanDefinition<SubCommand_Sample> implements io.micronaut.inject.BeanFactory {

	protected $SubCommand_SampleDefinition(java.lang.Class beanType, io.micronaut.core.annotation.AnnotationMetadata annotationMetadata, boolean isSingleton, io.micronaut.core.type.Argument[] requiredArguments) {
		super(beanType, annotationMetadata, isSingleton, requiredArguments);
		addInjectionPoint(SubCommand_Sample.class, ClientLogger.class, "out", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, null, (java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, false), null, false);
		addInjectionPoint(SubCommand_Sample.class, BarApiFacade.class, "barApi", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, null, (java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, false), null, false);
		addInjectionPoint(SubCommand_Sample.class, ObjectMapper.class, "mapper", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, null, (java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, false), null, false);
		addInjectionPoint(SubCommand_Sample.class, FeatureToggleService.class, "toggleService", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, null, (java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, false), null, true);
	}

	public $SubCommand_SampleDefinition() {
		this(SubCommand_Sample.class, null, false, new Argument[] {Argument.of(Console.class, "console", null, null)});
	}

	@Override
	public java.lang.Object build(io.micronaut.context.BeanResolutionContext resolutionContext, io.micronaut.context.BeanContext context, io.micronaut.inject.BeanDefinition definition) {
		return (SubCommand_Sample) injectBean(resolutionContext, context,
			new SubCommand_Sample((Console) super.getBeanForConstructorArgument(resolutionContext, context, 0))
		);
	}

	@Override
	protected java.lang.Object injectBean(io.micronaut.context.BeanResolutionContext resolutionContext, io.micronaut.context.BeanContext context, java.lang.Object beanInstance) {
		SubCommand_Sample targetBean = (SubCommand_Sample) beanInstance;
		Object injectedTarget;
		targetBean.out = (ClientLogger) this.getBeanForField(resolutionContext, context, 0);
		targetBean.barApi = (BarApiFacade) this.getBeanForField(resolutionContext, context, 1);
		targetBean.mapper = (ObjectMapper) this.getBeanForField(resolutionContext, context, 2);
		this.injectBeanField(resolutionContext, (DefaultBeanContext) context, 3, targetBean);
		return super.injectBean(resolutionContext, (DefaultBeanContext) context, beanInstance);
	}

	@Override
	protected AnnotationMetadata resolveAnnotationMetadata() {
		return $SubCommand_SampleDefinitionClass.$ANNOTATION_METADATA;
	}

	@Override
	@SuppressWarnings("all")
	public boolean isSingleton() {
		return false;
	}

	@Override
	@SuppressWarnings("all")
	public boolean isIterable() {
		return false;
	}

	@Override
	public boolean isPrimary() {
		return false;
	}

	@Override
	public boolean isProvided() {
		return false;
	}

	@Override
	public java.util.Optional getScope() {
		return java.util.Optional.empty();
	}

	@Override
	public java.util.Map getTypeArgumentsMap() {
		return CollectionUtils.mapOf("java.util.concurrent.Callable", new Argument[] {Argument.of(Integer.class, "V")});
	}

}
