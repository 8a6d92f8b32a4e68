package com.sg2.upload.cli.gen2.services;

import io.micronaut.context.AbstractBeanDefinitionReference;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.Map;

/**
 * $PatientDiseaseServiceImplDefinitionClass - A Bean definition reference
 * for com.sg2.upload.cli.gen2.services.PatientDiseaseServiceImpl
 *
 * @see $PatientDiseaseServiceImplDefinition
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public final class $PatientDiseaseServiceImplDefinitionClass extends AbstractBeanDefinitionReference {
    /**
     * Constructor for this bean definition reference.
     */
    @SuppressWarnings("unchecked")
    public $PatientDiseaseServiceImplDefinitionClass() {
    super("com.sg2.upload.cli.gen2.services.PatientDiseaseServiceImpl", "com.sg2.upload.cli.gen2.services.$PatientDiseaseServiceImplDefinition");
    }
    
    /**
     * The bean definition type.
     * @return The bean definition type
     */
    @Override
    public Class getBeanDefinitionType() {
        return $PatientDiseaseServiceImplDefinition.class;
    }
    
    /**
     * The target type.
     * @return The target type
     */
    @Override
    public Class getBeanType() {
        return PatientDiseaseServiceImpl.class;
    }
    
    /**
     * The bean default scope.
     * @return The default scope
     */
    @Override
    public boolean isSingleton(){
        return true;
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
        return new $PatientDiseaseServiceImplDefinition();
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
    public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
        (Map) AnnotationUtil.internMapOf("javax.inject.Singleton", Collections.EMPTY_MAP), 
        (Map) AnnotationUtil.internMapOf("javax.inject.Scope", Collections.EMPTY_MAP), 
        (Map) AnnotationUtil.internMapOf("javax.inject.Scope", Collections.EMPTY_MAP), 
        (Map) AnnotationUtil.internMapOf("javax.inject.Singleton", Collections.EMPTY_MAP), 
        (Map) AnnotationUtil.internMapOf("javax.inject.Scope", AnnotationUtil.internListOf("javax.inject.Singleton")),
        false
    );
    
}
