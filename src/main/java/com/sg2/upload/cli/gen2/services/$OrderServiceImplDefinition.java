package com.sg2.upload.cli.gen2.services;

import com.sg2.upload.cli.tools.Console;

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

import javax.inject.Singleton;

/**
 * $OrderServiceImplDefinition is a generated bean definition class
 * for com.sg2.upload.cli.gen2.services.OrderServiceImpl
 */
@Generated
class $OrderServiceImplDefinition extends AbstractBeanDefinition<OrderServiceImpl> implements BeanFactory {
    
    @SuppressWarnings("unchecked")
    protected $OrderServiceImplDefinition(Class<OrderServiceImpl> beanType, AnnotationMetadata annotationMetadata, boolean isSingleton, Argument<?>[] requiredArguments) {
        super(beanType, annotationMetadata, isSingleton, requiredArguments);
    }
    
    public $OrderServiceImplDefinition() {
        this(OrderServiceImpl.class, new DefaultAnnotationMetadata(
            (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), 
            null, 
            null, 
            (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), 
            null,
            false
        ), false, new Argument[] {Argument.of(GraphqlService.class,"graphqlService",null,null), Argument.of(Gen2PatientService.class,"patientService",null,null), Argument.of(Console.class,"console",null,null)});
    }
        
        
        @Override
        @SuppressWarnings("unchecked")
        public Object build(BeanResolutionContext resolutionContext, BeanContext context, BeanDefinition beanDefinition) {
            OrderServiceImpl bean = (OrderServiceImpl)injectBean(resolutionContext, context,  new OrderServiceImpl ( ((GraphqlService)super.getBeanForConstructorArgument(resolutionContext, context, 0)) , ((Gen2PatientService)super.getBeanForConstructorArgument(resolutionContext, context, 1)) , ((Console)super.getBeanForConstructorArgument(resolutionContext, context, 2)) ));
            return bean;
        }
        
        
    
    @Override
    protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, Object bean) {
        OrderServiceImpl $instance = (OrderServiceImpl) bean;
        return super.injectBean(resolutionContext, (DefaultBeanContext) context, bean);
    }
    @Override
    protected AnnotationMetadata resolveAnnotationMetadata() {
        return $OrderServiceImplDefinitionClass.$ANNOTATION_METADATA;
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
    
    @Override
    public Map<String, Argument<?>> getTypeArgumentsMap() {
        return CollectionUtils.mapOf("com.sg2.upload.cli.gen2.services.OrderService", null);
    }
    
}
