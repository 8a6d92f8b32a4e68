package com.sg2.upload.cli.gen2.services;

import io.micronaut.context.AbstractBeanDefinitionReference;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;

/**
 * $InterpretationServiceImplDefinitionClass - A Bean definition reference
 * for com.sg2.upload.cli.gen2.services.InterpretationServiceImpl
 *
 * @see $InterpretationServiceImplDefinition
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public final class $InterpretationServiceImplDefinitionClass extends AbstractBeanDefinitionReference {
    /**
     * Constructor for this bean definition reference.
     */
    @SuppressWarnings("unchecked")
    public $InterpretationServiceImplDefinitionClass() {
    super("com.sg2.upload.cli.gen2.services.InterpretationServiceImpl", "com.sg2.upload.cli.gen2.services.$InterpretationServiceImplDefinition");
    }
    
    /**
     * The bean definition type.
     * @return The bean definition type
     */
    @Override
    public Class getBeanDefinitionType() {
        return $InterpretationServiceImplDefinition.class;
    }
    
    /**
     * The target type.
     * @return The target type
     */
    @Override
    public Class getBeanType() {
        return InterpretationServiceImpl.class;
    }
    
    /**
     * The bean default scope.
     * @return The default scope
     */
    @Override
    public boolean isSingleton(){
        return false;
    }
    
    /**
     * @return whether this is a {@link io.micronaut.context.annotation.ConfigurationProperties} bean
     */
    @Override
    public boolean isConfigurationProperties(){
        return false;
    }
    
    /**
     * Loads the bean definition for this reference.
     * @return The bean definition
     */
    @Override
    public BeanDefinition load() {
        return new $InterpretationServiceImplDefinition();
    }
    
    /**
     * Annotation metadata for this bean.
     * @return The annotation metadata
     */
    @Override
    public AnnotationMetadata getAnnotationMetadata() {
    return $ANNOTATION_METADATA;
    }
    
    /**
     * Annotation metadata for this bean.
     */
    public static final AnnotationMetadata $ANNOTATION_METADATA = AnnotationMetadata.EMPTY_METADATA;
    
}
