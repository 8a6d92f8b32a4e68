package com.sg2.upload.cli.services;

import com.sg2.ddm.client.services.DdmLoginServices;
import com.sg2.upload.cli.tools.ServiceUrlLocator;

import io.micronaut.context.AbstractBeanDefinition;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.core.util.CollectionUtils;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

@Generated
class $AuthenticationServiceImplDefinition extends AbstractBeanDefinition<AuthenticationServiceImpl> implements BeanFactory {
    protected $AuthenticationServiceImplDefinition(
            Class beanType,
            AnnotationMetadata annotationMetadata,
            boolean isSingleton,
            Argument[] constructorArgs
    ) {
        super(beanType, annotationMetadata, isSingleton, constructorArgs);
        
    }

    public $AuthenticationServiceImplDefinition() {
        this(AuthenticationServiceImpl.class, (AnnotationMetadata)new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf(
            "javax.inject.Inject", Collections.EMPTY_MAP
        ), null, null, (Map) AnnotationUtil.internMapOf(
            "javax.inject.Inject", Collections.EMPTY_MAP
        ), null, false), false, new Argument[]{Argument.of(DdmLoginServices.class, "ddmLoginServices", null, null), Argument.of(ClientLocalDataServices.class, "clientLocalDataServices", null, null), Argument.of(ServiceUrlLocator.class, "serviceUrlLocator", null, null)});
    }

    @Override
    public java.lang.Object build(BeanResolutionContext resolutionContext, BeanContext context,
    			BeanDefinition definition) {
        return injectBean(resolutionContext, context, new AuthenticationServiceImpl(((DdmLoginServices)super.getBeanForConstructorArgument(resolutionContext, context, 0)), ((ClientLocalDataServices)super.getBeanForConstructorArgument(resolutionContext, context, 1)), ((ServiceUrlLocator)super.getBeanForConstructorArgument(resolutionContext, context, 2))));
    }

    @Override
    protected java.lang.Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, java.lang.Object bean) {
        AuthenticationServiceImpl ref = (AuthenticationServiceImpl) bean;
        java.lang.Object instance = null;
        return super.injectBean(resolutionContext, (DefaultBeanContext) context, bean);
    }

    @Override
    protected AnnotationMetadata resolveAnnotationMetadata() {
      return $AuthenticationServiceImplDefinitionClass.$ANNOTATION_METADATA;
    }

    @Override
	public boolean isSingleton() {
      return false;
    }

    @Override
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
    public Optional getScope(

        ) {
      return Optional.empty();
    }

    @Override
    public Map getTypeArgumentsMap() {
      return CollectionUtils.mapOf(
          "com.sg2.upload.cli.services.AuthenticationService", null
      );
    }

}
