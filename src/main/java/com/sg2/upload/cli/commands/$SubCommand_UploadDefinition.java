package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.upload.BulkFileUploadService;
import com.sg2.upload.cli.services.BarApiServices;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.services.UploadService;
import com.sg2.upload.cli.tools.ClientLogger;

import io.micronaut.context.DefaultBeanContext;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.core.util.CollectionUtils;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;

/**
* @generated
* @description Internal implementation detail of SubCommand_Upload.
*/
@Generated
@SuppressWarnings("all")
class $SubCommand_UploadDefinition extends io.micronaut.context.AbstractBeanDefinition<SubCommand_Upload> implements io.micronaut.inject.BeanFactory {

	protected $SubCommand_UploadDefinition(java.lang.Class beanType, io.micronaut.core.annotation.AnnotationMetadata annotationMetadata, boolean isSingleton, io.micronaut.core.type.Argument[] requiredArguments) {
		super(beanType, annotationMetadata, isSingleton, requiredArguments);
		addInjectionPoint(SubCommand_Upload.class, UploadService.class, "uploadService", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, null, (java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, false), null, false);
		addInjectionPoint(SubCommand_Upload.class, BulkFileUploadService.class, "platformUploadService", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, null, (java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, false), null, false);
		addInjectionPoint(SubCommand_Upload.class, TokenProvider.class, "tokenProvider", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, null, (java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, false), null, false);
		addInjectionPoint(SubCommand_Upload.class, BarApiServices.class, "barApiServices", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, null, (java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, false), null, false);
		addInjectionPoint(SubCommand_Upload.class, int.class, "nThreads", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.PropertySource", AnnotationUtil.internMapOf("value", new io.micronaut.core.annotation.AnnotationValue<?>[] {new io.micronaut.core.annotation.AnnotationValue<>("io.micronaut.context.annotation.Property", (java.util.Map)AnnotationUtil.internMapOf("name", "sg2-api.threads"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.context.annotation.Property"))})), null, null, (java.util.Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.PropertySource", AnnotationUtil.internMapOf("value", new io.micronaut.core.annotation.AnnotationValue<?>[] {new io.micronaut.core.annotation.AnnotationValue<>("io.micronaut.context.annotation.Property", (java.util.Map)AnnotationUtil.internMapOf("name", "sg2-api.threads"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.context.annotation.Property"))})), null, false), null, false);
		addInjectionPoint(SubCommand_Upload.class, int.class, "parallelism", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.PropertySource", AnnotationUtil.internMapOf("value", new io.micronaut.core.annotation.AnnotationValue<?>[] {new io.micronaut.core.annotation.AnnotationValue<>("io.micronaut.context.annotation.Property", (java.util.Map)AnnotationUtil.internMapOf("name", "sg2-api.parallelism"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.context.annotation.Property"))})), null, null, (java.util.Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.PropertySource", AnnotationUtil.internMapOf("value", new io.micronaut.core.annotation.AnnotationValue<?>[] {new io.micronaut.core.annotation.AnnotationValue<>("io.micronaut.context.annotation.Property", (java.util.Map)AnnotationUtil.internMapOf("name", "sg2-api.parallelism"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.context.annotation.Property"))})), null, false), null, false);
		addInjectionPoint(SubCommand_Upload.class, String.class, "clientVersion", new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.PropertySource", AnnotationUtil.internMapOf("value", new io.micronaut.core.annotation.AnnotationValue<?>[] {new io.micronaut.core.annotation.AnnotationValue<>("io.micronaut.context.annotation.Property", (java.util.Map)AnnotationUtil.internMapOf("name", "sg2-api.client.version"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.context.annotation.Property"))})), null, null, (java.util.Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.PropertySource", AnnotationUtil.internMapOf("value", new io.micronaut.core.annotation.AnnotationValue<?>[] {new io.micronaut.core.annotation.AnnotationValue<>("io.micronaut.context.annotation.Property", (java.util.Map)AnnotationUtil.internMapOf("name", "sg2-api.client.version"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.context.annotation.Property"))})), null, false), null, true);
		addExecutableMethod(new $SubCommand_UploadDefinition$$exec1());
	}

	public $SubCommand_UploadDefinition() {
		this(SubCommand_Upload.class, new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, null, (java.util.Map)AnnotationUtil.internMapOf("javax.inject.Inject", java.util.Collections.EMPTY_MAP), null, false), false, new Argument[] {Argument.of(ClientLogger.class, "console", null, null), Argument.of(ClientLocalDataServices.class, "clds", null, null)});
	}

	@Override
	public java.lang.Object build(io.micronaut.context.BeanResolutionContext resolutionContext, io.micronaut.context.BeanContext context, io.micronaut.inject.BeanDefinition definition) {
		return (SubCommand_Upload) injectBean(resolutionContext, context,
			new SubCommand_Upload((ClientLogger) super.getBeanForConstructorArgument(resolutionContext, context, 0), (ClientLocalDataServices) super.getBeanForConstructorArgument(resolutionContext, context, 1))
		);
	}

	@Override
	protected java.lang.Object injectBean(io.micronaut.context.BeanResolutionContext resolutionContext, io.micronaut.context.BeanContext context, java.lang.Object beanInstance) {
		SubCommand_Upload targetBean = (SubCommand_Upload) beanInstance;
		Object injectedTarget;
		targetBean.uploadService = (UploadService) this.getBeanForField(resolutionContext, context, 0);
		targetBean.platformUploadService = (BulkFileUploadService) this.getBeanForField(resolutionContext, context, 1);
		targetBean.tokenProvider = (TokenProvider) this.getBeanForField(resolutionContext, context, 2);
		targetBean.barApiServices = (BarApiServices) this.getBeanForField(resolutionContext, context, 3);
		targetBean.nThreads = (int) this.getValueForField(resolutionContext, context, 4);
		targetBean.parallelism = (int) this.getValueForField(resolutionContext, context, 5);
		this.injectBeanField(resolutionContext, (DefaultBeanContext) context, 6, targetBean);
		return super.injectBean(resolutionContext, (DefaultBeanContext) context, beanInstance);
	}

	@Override
	protected AnnotationMetadata resolveAnnotationMetadata() {
		return $SubCommand_UploadDefinitionClass.$ANNOTATION_METADATA;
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
