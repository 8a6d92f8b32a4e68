package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.security.IsAuthenticatedInterceptor;
import com.sg2.upload.cli.tools.Console;

import io.micronaut.aop.Interceptor;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanRegistration;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.context.Qualifier;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.AdvisedBeanType;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;
import io.micronaut.inject.ProxyBeanDefinition;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Intercepted definition for {@link com.sg2.upload.cli.commands.SubCommand_Pipeline}.
 */
@Generated
class $$SubCommand_PipelineDefinition$InterceptedDefinition extends $SubCommand_PipelineDefinition implements AdvisedBeanType<$SubCommand_PipelineDefinition$Intercepted>, BeanFactory, ProxyBeanDefinition<$SubCommand_PipelineDefinition$Intercepted> {
  /**
   * @param beanType The bean type
   * @param annotationMetadata The annotation metadata
   * @param isSingleton Whether the bean is a singleton
   * @param constructorArguments The constructor arguments
   */
  protected $$SubCommand_PipelineDefinition$InterceptedDefinition(Class beanType, AnnotationMetadata annotationMetadata, boolean isSingleton, Argument[] constructorArguments) {
    super(beanType, annotationMetadata, isSingleton, constructorArguments);
  }

  public 
  $$SubCommand_PipelineDefinition$InterceptedDefinition() {
    this($SubCommand_PipelineDefinition$Intercepted.class, new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, null, (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, false), false, new Argument[] {Argument.of(Console.class, "console", null, null),Argument.of(BeanContext.class, "$beanContext", null, null),Argument.of(Qualifier.class, "$qualifier", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.annotation.Nullable", Collections.EMPTY_MAP), null, null, (Map) AnnotationUtil.internMapOf("javax.annotation.Nullable", Collections.EMPTY_MAP), null, false), null),Argument.of(List.class, "$interceptors", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("io.micronaut.inject.qualifiers.InterceptorBindingQualifier", AnnotationUtil.internMapOf("value", new AnnotationValue[] {new AnnotationValue<>("io.micronaut.aop.InterceptorBinding", (Map) AnnotationUtil.internMapOf("interceptorType", new AnnotationClassValue[] {$micronaut_load_class_value_0()}, "value", new AnnotationClassValue[] {$micronaut_load_class_value_1()}, "kind", "AROUND"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding"))})), null, null, (Map) AnnotationUtil.internMapOf("io.micronaut.inject.qualifiers.InterceptorBindingQualifier", AnnotationUtil.internMapOf("value", new AnnotationValue[] {new AnnotationValue<>("io.micronaut.aop.InterceptorBinding", (Map) AnnotationUtil.internMapOf("interceptorType", new AnnotationClassValue[] {$micronaut_load_class_value_0()}, "value", new AnnotationClassValue[] {$micronaut_load_class_value_1()}, "kind", "AROUND"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding"))})), null, false), Argument.of(BeanRegistration.class, "E", null, new Argument[] {Argument.of(Interceptor.class, "T")}))});
  }

  static AnnotationClassValue $micronaut_load_class_value_0() {
    try {
      return new AnnotationClassValue<>(IsAuthenticatedInterceptor.class);
    } catch (Throwable ignored) {
      return new AnnotationClassValue<>("com.sg2.upload.cli.security.IsAuthenticatedInterceptor");
    }
  }

  static AnnotationClassValue $micronaut_load_class_value_1() {
    try {
      return new AnnotationClassValue<>(IsAuthenticated.class);
    } catch (Throwable ignored) {
      return new AnnotationClassValue<>("com.sg2.upload.cli.security.IsAuthenticated");
    }
  }

  /**
   * @param resolutionContext The resolution context
   * @param context The context
   * @param definition The definition
   * @return The object
   */
  @Override
  public Object build(BeanResolutionContext resolutionContext, BeanContext context,
      BeanDefinition definition) {
    return ($SubCommand_PipelineDefinition$Intercepted) injectBean(resolutionContext, context, new $SubCommand_PipelineDefinition$Intercepted((Console) super.getBeanForConstructorArgument(resolutionContext, context, 0),(BeanContext) super.getBeanForConstructorArgument(resolutionContext, context, 1),(Qualifier) super.getBeanForConstructorArgument(resolutionContext, context, 2),(List) super.getBeanRegistrationsForConstructorArgument(resolutionContext, context, 3)));
  }

  /**
   * @param resolutionContext The resolution context
   * @param context The context
   * @param bean The bean
   * @return The object
   */
  @Override
  protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext context,
      Object bean) {
    $SubCommand_PipelineDefinition$Intercepted beanCasted = ($SubCommand_PipelineDefinition$Intercepted) bean;
    Object $beanProperty = null;
    return super.injectBean(resolutionContext, (DefaultBeanContext) context, bean);
  }

  @Override
  public Class getTargetDefinitionType() {
    return $SubCommand_PipelineDefinition.class;
  }

  @Override
  public Class getTargetType() {
    return SubCommand_Pipeline.class;
  }

  @Override
  protected AnnotationMetadata resolveAnnotationMetadata() {
    return $$SubCommand_PipelineDefinition$InterceptedDefinitionClass.$ANNOTATION_METADATA;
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
  public Optional getScope() {
    return Optional.empty();
  }

  @Override
  public Class getInterceptedType() {
    return SubCommand_Pipeline.class;
  }
}
