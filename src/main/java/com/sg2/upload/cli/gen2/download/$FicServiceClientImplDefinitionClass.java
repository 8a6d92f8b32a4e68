package com.sg2.upload.cli.gen2.download;

import io.micronaut.context.AbstractBeanDefinitionReference;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;

/**
 * A bean reference implementation for the {@link com.sg2.upload.cli.gen2.download.FicServiceClientImpl} class.
 *
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public final class $FicServiceClientImplDefinitionClass extends AbstractBeanDefinitionReference {

  public static final AnnotationMetadata $ANNOTATION_METADATA = AnnotationMetadata.EMPTY_METADATA;

  /**
    * The constructor.
    */
  public $FicServiceClientImplDefinitionClass() {
        super("com.sg2.upload.cli.gen2.download.FicServiceClientImpl", "com.sg2.upload.cli.gen2.download.$FicServiceClientImplDefinition");
  }

    @Override
    public io.micronaut.inject.BeanDefinition load() {
        return new com.sg2.upload.cli.gen2.download.$FicServiceClientImplDefinition();
    }

    @Override
    public Class getBeanDefinitionType() {
        return com.sg2.upload.cli.gen2.download.$FicServiceClientImplDefinition.class;
    }

    @Override
    public Class getBeanType() {
        return com.sg2.upload.cli.gen2.download.FicServiceClientImpl.class;
    }

    @Override
    public AnnotationMetadata getAnnotationMetadata() {
        return AnnotationMetadata.EMPTY_METADATA;
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public boolean isConfigurationProperties() {
        return false;
    }
}
