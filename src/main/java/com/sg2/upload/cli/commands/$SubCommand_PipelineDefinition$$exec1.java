package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.security.IsAuthenticatedInterceptor;

import io.micronaut.context.AbstractExecutableMethod;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.reflect.ReflectionUtils;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.annotation.AnnotationMetadataHierarchy;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

@Generated
class $SubCommand_PipelineDefinition$$exec1 extends AbstractExecutableMethod {
   private final boolean $interceptable;
   public static final AnnotationMetadata $ANNOTATION_METADATA;

   @Override
   protected AnnotationMetadata resolveAnnotationMetadata() {
      return $ANNOTATION_METADATA;
   }

   public $SubCommand_PipelineDefinition$$exec1() {
      this(false);
   }

   @Override
   public final boolean isAbstract() {
      return false;
   }

   @Override
   public final boolean isSuspend() {
      return false;
   }

   @Override
   public Object invokeInternal(Object target, Object[] args) {
      if (this.$interceptable && target instanceof $SubCommand_PipelineDefinition$Intercepted) {
         return (($SubCommand_PipelineDefinition$Intercepted)target).$$access$$call();
      } else {
         SubCommand_Pipeline pipeline = (SubCommand_Pipeline)target;
         return pipeline.call();
      }
   }

   static AnnotationClassValue $micronaut_load_class_value_0() {
      try {
         return new AnnotationClassValue(IsAuthenticatedInterceptor.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.security.IsAuthenticatedInterceptor");
      }
   }

   static AnnotationClassValue $micronaut_load_class_value_1() {
      try {
         return new AnnotationClassValue(IsAuthenticated.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.security.IsAuthenticated");
      }
   }

   @Override
   public final Method resolveTargetMethod() {
      Class beanType = SubCommand_Pipeline.class;
      return ReflectionUtils.getRequiredMethod(beanType, "call", ReflectionUtils.EMPTY_CLASS_ARRAY);
   }

   public $SubCommand_PipelineDefinition$$exec1(boolean interceptable) {
      super(SubCommand_Pipeline.class, "call", Argument.of(Integer.class, "java.lang.Integer", null, null));
      this.$interceptable = interceptable;
   }

   static {
      $ANNOTATION_METADATA = new AnnotationMetadataHierarchy($SubCommand_PipelineDefinitionClass.$ANNOTATION_METADATA, new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("com.sg2.upload.cli.security.IsAuthenticated", Collections.emptyMap(), "io.micronaut.aop.InterceptorBindingDefinitions", AnnotationUtil.internMapOf("value", new AnnotationValue[]{new AnnotationValue("io.micronaut.aop.InterceptorBinding", (Map)AnnotationUtil.internMapOf("interceptorType", new AnnotationClassValue[]{$micronaut_load_class_value_0()}, "value", new AnnotationClassValue[]{$micronaut_load_class_value_1()}, "kind", "AROUND"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding"))})), (Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.Type", AnnotationUtil.internMapOf("value", new AnnotationClassValue[]{$micronaut_load_class_value_0()}), "io.micronaut.aop.Around", Collections.emptyMap()), (Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.Type", AnnotationUtil.internMapOf("value", new AnnotationClassValue[]{$micronaut_load_class_value_0()}), "io.micronaut.aop.Around", Collections.emptyMap()), (Map)AnnotationUtil.internMapOf("com.sg2.upload.cli.security.IsAuthenticated", Collections.emptyMap(), "io.micronaut.aop.InterceptorBindingDefinitions", AnnotationUtil.internMapOf("value", new AnnotationValue[]{new AnnotationValue("io.micronaut.aop.InterceptorBinding", (Map)AnnotationUtil.internMapOf("interceptorType", new AnnotationClassValue[]{$micronaut_load_class_value_0()}, "value", new AnnotationClassValue[]{$micronaut_load_class_value_1()}, "kind", "AROUND"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding"))})), (Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.Type", AnnotationUtil.internListOf("com.sg2.upload.cli.security.IsAuthenticated"), "io.micronaut.aop.Around", AnnotationUtil.internListOf("com.sg2.upload.cli.security.IsAuthenticated")), false));
   }
}
