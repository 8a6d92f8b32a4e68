package com.sg2.upload.cli.gen2.services;

import io.micronaut.context.AbstractBeanDefinition;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;

import java.util.Optional;

import javax.inject.Singleton;

/**
 * $FilteredFilesHelperDefinition is a generated bean definition class
 * for com.sg2.upload.cli.gen2.services.FilteredFilesHelper
 */
@Generated
class $FilteredFilesHelperDefinition extends AbstractBeanDefinition<FilteredFilesHelper> implements BeanFactory {
    
    @SuppressWarnings("unchecked")
    protected $FilteredFilesHelperDefinition(Class<FilteredFilesHelper> beanType, AnnotationMetadata annotationMetadata, boolean isSingleton, Argument<?>[] requiredArguments) {
        super(beanType, annotationMetadata, isSingleton, requiredArguments);
    }
    
    public $FilteredFilesHelperDefinition() {
        this(FilteredFilesHelper.class, null, false, null);
    }
        public Object build(BeanResolutionContext resolutionContext, BeanContext context, BeanDefinition beanDefinition) {
            FilteredFilesHelper bean = (FilteredFilesHelper)injectBean(resolutionContext, context,  new FilteredFilesHelper ( ));
            return bean;
        }
        
    
    
    @Override
    protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, Object bean) {
        final FilteredFilesHelper $instance = (FilteredFilesHelper) bean;
        return super.injectBean(resolutionContext, (DefaultBeanContext) context, bean);
    }
    @Override
    protected AnnotationMetadata resolveAnnotationMetadata() {
        return $FilteredFilesHelperDefinitionClass.$ANNOTATION_METADATA;
    }
    
    @Override
    public boolean isSingleton() {
        return true;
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
    public Optional<Class<? extends java.lang.annotation.Annotation>> getScope() {
        return Optional.of(Singleton.class);
    }
    
}
