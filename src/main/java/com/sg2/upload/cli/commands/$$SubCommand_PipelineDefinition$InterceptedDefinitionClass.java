package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.security.IsAuthenticated;

import io.micronaut.aop.Around;
import io.micronaut.context.AbstractBeanDefinitionReference;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.AdvisedBeanType;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.Map;

import picocli.CommandLine;

/**
 * Intercepted definition class for {@link com.sg2.upload.cli.commands.SubCommand_Pipeline}.
 */
@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public final class $$SubCommand_PipelineDefinition$InterceptedDefinitionClass extends AbstractBeanDefinitionReference implements AdvisedBeanType {
  public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("picocli.CommandLine$Command", AnnotationUtil.internMapOf("name", "pipeline", "aliases", new String[] {"p"}, "description", new String[] {"Pipeline management commands"})), null, null, (Map) AnnotationUtil.internMapOf("picocli.CommandLine$Command", AnnotationUtil.internMapOf("name", "pipeline", "aliases", new String[] {"p"}, "description", new String[] {"Pipeline management commands"}), "java.lang.FunctionalInterface", Collections.EMPTY_MAP), null, false);

  static {
    DefaultAnnotationMetadata.registerAnnotationType($micronaut_load_class_value_0());
    DefaultAnnotationMetadata.registerAnnotationType($micronaut_load_class_value_1());
    DefaultAnnotationMetadata.registerAnnotationDefaults($micronaut_load_class_value_2(), AnnotationUtil.internMapOf("proxyTarget", Boolean.valueOf(false), "hotswap", Boolean.valueOf(false), "lazy", Boolean.valueOf(false)));
  }

  static AnnotationClassValue $micronaut_load_class_value_0() {
    try {
      return new AnnotationClassValue<>(CommandLine.Command.class);
    } catch (Throwable ignored) {
      return new AnnotationClassValue<>("picocli.CommandLine$Command");
    }
  }

  static AnnotationClassValue $micronaut_load_class_value_1() {
    try {
      return new AnnotationClassValue<>(IsAuthenticated.class);
    } catch (Throwable ignored) {
      return new AnnotationClassValue<>("com.sg2.upload.cli.security.IsAuthenticated");
    }
  }

  static AnnotationClassValue $micronaut_load_class_value_2() {
    try {
      return new AnnotationClassValue<>(Around.class);
    } catch (Throwable ignored) {
      return new AnnotationClassValue<>("io.micronaut.aop.Around");
    }
  }

  public 
  $$SubCommand_PipelineDefinition$InterceptedDefinitionClass() {
    super("com.sg2.upload.cli.commands.$SubCommand_PipelineDefinition$Intercepted", "com.sg2.upload.cli.commands.$$SubCommand_PipelineDefinition$InterceptedDefinition");
  }

  @Override
  public BeanDefinition load() {
    return new $$SubCommand_PipelineDefinition$InterceptedDefinition();
  }

  @Override
  public Class getBeanDefinitionType() {
    return $$SubCommand_PipelineDefinition$InterceptedDefinition.class;
  }

  @Override
  public Class getBeanType() {
    return $SubCommand_PipelineDefinition$Intercepted.class;
  }

  @Override
  public AnnotationMetadata getAnnotationMetadata() {
    return $ANNOTATION_METADATA;
  }

  @Override
  public boolean isSingleton() {
    return false;
  }

  @Override
  public boolean isConfigurationProperties() {
    return false;
  }

  @Override
  public Class getInterceptedType() {
    return SubCommand_Pipeline.class;
  }
}
