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

@Generated(
   service = "io.micronaut.inject.BeanDefinitionReference"
)
public final class $$SubCommand_UploadDefinition$InterceptedDefinitionClass extends AbstractBeanDefinitionReference implements AdvisedBeanType {
   public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      (Map)AnnotationUtil.internMapOf(
         "picocli.CommandLine$Command",
         AnnotationUtil.internMapOf(
            "name",
            "upload",
            "aliases",
            new String[]{"up", "u"},
            "description",
            new String[]{"Uploads the last created batch analysis request (run)"}
         )
      ),
      null,
      null,
      (Map)AnnotationUtil.internMapOf(
         "picocli.CommandLine$Command",
         AnnotationUtil.internMapOf(
            "name",
            "upload",
            "aliases",
            new String[]{"up", "u"},
            "description",
            new String[]{"Uploads the last created batch analysis request (run)"}
         ),
         "java.lang.FunctionalInterface",
         Collections.EMPTY_MAP
      ),
      null,
      false
   );

   static {
      DefaultAnnotationMetadata.registerAnnotationType(commandClass());
      DefaultAnnotationMetadata.registerAnnotationType(isAuthenticatedClass());
      DefaultAnnotationMetadata.registerAnnotationDefaults(
         aroundClass(), AnnotationUtil.internMapOf("proxyTarget", false, "hotswap", false, "lazy", false)
      );
   }

   static AnnotationClassValue commandClass() {
      try {
         return new AnnotationClassValue(CommandLine.Command.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("picocli.CommandLine$Command");
      }
   }

   static AnnotationClassValue isAuthenticatedClass() {
      try {
         return new AnnotationClassValue(IsAuthenticated.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.security.IsAuthenticated");
      }
   }

   static AnnotationClassValue aroundClass() {
      try {
         return new AnnotationClassValue(Around.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("io.micronaut.aop.Around");
      }
   }

   public $$SubCommand_UploadDefinition$InterceptedDefinitionClass() {
      super(
         "com.sg2.upload.cli.commands.$SubCommand_UploadDefinition$Intercepted",
         "com.sg2.upload.cli.commands.$$SubCommand_UploadDefinition$InterceptedDefinition"
      );
   }

   @Override
   public BeanDefinition load() {
      return new $$SubCommand_UploadDefinition$InterceptedDefinition();
   }

   @Override
   public Class getBeanDefinitionType() {
      return $$SubCommand_UploadDefinition$InterceptedDefinition.class;
   }

   @Override
   public Class getBeanType() {
      return $SubCommand_UploadDefinition$Intercepted.class;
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
      return SubCommand_Upload.class;
   }
}
