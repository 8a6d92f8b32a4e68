package com.sg2.upload.cli.gen2.services;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.gen2.security.TokenProvider;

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

/**
 * $InterpretationServiceImplDefinition is a generated bean definition class
 * for com.sg2.upload.cli.gen2.services.InterpretationServiceImpl
 */
@Generated
class $InterpretationServiceImplDefinition extends AbstractBeanDefinition<InterpretationServiceImpl> implements BeanFactory {
    
    @SuppressWarnings("unchecked")
    protected $InterpretationServiceImplDefinition(Class<InterpretationServiceImpl> beanType, AnnotationMetadata annotationMetadata, boolean isSingleton, Argument<?>[] requiredArguments) {
        super(beanType, annotationMetadata, isSingleton, requiredArguments);
    }
    
    public $InterpretationServiceImplDefinition() {
        this(InterpretationServiceImpl.class, new DefaultAnnotationMetadata(
            (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), 
            null, 
            null, 
            (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), 
            null,
            false
        ), false, new Argument[] {Argument.of(TokenProvider.class,"tokenProvider",null,null), Argument.of(AccountManager.class,"accountManager",null,null)});
    }
        
        
        @Override
        @SuppressWarnings("unchecked")
        public Object build(BeanResolutionContext resolutionContext, BeanContext context, BeanDefinition beanDefinition) {
            InterpretationServiceImpl bean = (InterpretationServiceImpl)injectBean(resolutionContext, context,  new InterpretationServiceImpl ( ((TokenProvider)super.getBeanForConstructorArgument(resolutionContext, context, 0)) , ((AccountManager)super.getBeanForConstructorArgument(resolutionContext, context, 1)) ));
            return bean;
        }
        
        
    
    @Override
    protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, Object bean) {
        InterpretationServiceImpl $instance = (InterpretationServiceImpl) bean;
        return super.injectBean(resolutionContext, (DefaultBeanContext) context, bean);
    }
    @Override
    protected AnnotationMetadata resolveAnnotationMetadata() {
        return $InterpretationServiceImplDefinitionClass.$ANNOTATION_METADATA;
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
    public Optional<Class<? extends java.lang.annotation.Annotation>> getScope() {
        return Optional.empty();
    }
    
    @Override
    public Map<String, Argument<?>> getTypeArgumentsMap() {
        return CollectionUtils.mapOf("com.sg2.upload.cli.gen2.services.InterpretationService", null);
    }
    
}
