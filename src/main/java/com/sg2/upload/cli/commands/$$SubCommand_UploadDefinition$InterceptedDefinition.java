package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.security.IsAuthenticatedInterceptor;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.tools.ClientLogger;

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

@Generated
class $$SubCommand_UploadDefinition$InterceptedDefinition extends $SubCommand_UploadDefinition implements AdvisedBeanType<$SubCommand_UploadDefinition$Intercepted>, BeanFactory, ProxyBeanDefinition<$SubCommand_UploadDefinition$Intercepted> {
   protected $$SubCommand_UploadDefinition$InterceptedDefinition(Class type, AnnotationMetadata metadata, boolean requiresReflection, Argument[] arguments) {
      super(type, metadata, requiresReflection, arguments);
   }

   public $$SubCommand_UploadDefinition$InterceptedDefinition() {
      this(
         $SubCommand_UploadDefinition$Intercepted.class,
         new DefaultAnnotationMetadata(
            (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),
            null,
            null,
            (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),
            null,
            false
         ),
         false,
         new Argument[]{
            Argument.of(ClientLogger.class, "console", null, null),
            Argument.of(ClientLocalDataServices.class, "clds", null, null),
            Argument.of(BeanContext.class, "$beanContext", null, null),
            Argument.of(
               Qualifier.class,
               "$qualifier",
               new DefaultAnnotationMetadata(
                  (Map)AnnotationUtil.internMapOf("javax.annotation.Nullable", Collections.EMPTY_MAP),
                  null,
                  null,
                  (Map)AnnotationUtil.internMapOf("javax.annotation.Nullable", Collections.EMPTY_MAP),
                  null,
                  false
               ),
               null
            ),
            Argument.of(
               java.util.List.class,
               "$interceptors",
               new DefaultAnnotationMetadata(
                  (Map)AnnotationUtil.internMapOf(
                     "io.micronaut.inject.qualifiers.InterceptorBindingQualifier",
                     AnnotationUtil.internMapOf(
                        "value", new AnnotationValue[]{new AnnotationValue<>("io.micronaut.aop.InterceptorBinding",
                        (Map)AnnotationUtil.internMapOf(
                           "interceptorType", new AnnotationClassValue[]{isAuthenticatedInterceptorClass()}, "value", new AnnotationClassValue[]{isAuthenticatedClass()}, "kind", "AROUND"
                        ),
                        AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding")
                     )}
                     )
                  ),
                  null,
                  null,
                  (Map)AnnotationUtil.internMapOf(
                     "io.micronaut.inject.qualifiers.InterceptorBindingQualifier",
                     AnnotationUtil.internMapOf(
                        "value", new AnnotationValue[]{new AnnotationValue<>("io.micronaut.aop.InterceptorBinding",
                        (Map)AnnotationUtil.internMapOf(
                           "interceptorType", new AnnotationClassValue[]{isAuthenticatedInterceptorClass()}, "value", new AnnotationClassValue[]{isAuthenticatedClass()}, "kind", "AROUND"
                        ),
                        AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding")
                     )}
                     )
                  ),
                  null,
                  false
               ),
               new Argument[]{Argument.of(
                  BeanRegistration.class,
                  "E",
                  null,
                  new Argument[]{Argument.of(Interceptor.class, "T")}
               )}
            )
         }
      );
   }

   static AnnotationClassValue isAuthenticatedInterceptorClass() {
      try {
         return new AnnotationClassValue(IsAuthenticatedInterceptor.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.security.IsAuthenticatedInterceptor");
      }
   }

   static AnnotationClassValue isAuthenticatedClass() {
      try {
         return new AnnotationClassValue(IsAuthenticated.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.security.IsAuthenticated");
      }
   }

   @Override
   public Object build(BeanResolutionContext resolutionContext, BeanContext beanContext, BeanDefinition definition) {
      $SubCommand_UploadDefinition$Intercepted bean = new $SubCommand_UploadDefinition$Intercepted(
         (ClientLogger)super.getBeanForConstructorArgument(resolutionContext, beanContext, 0),
         (ClientLocalDataServices)super.getBeanForConstructorArgument(resolutionContext, beanContext, 1),
         (BeanContext)super.getBeanForConstructorArgument(resolutionContext, beanContext, 2),
         (Qualifier)super.getBeanForConstructorArgument(resolutionContext, beanContext, 3),
         (List)super.getBeanRegistrationsForConstructorArgument(resolutionContext, beanContext, 4)
      );
      return ($SubCommand_UploadDefinition$Intercepted)this.injectBean(resolutionContext, beanContext, bean);
   }

   @Override
   protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext beanContext, Object bean) {
      // the cast checks the bean type
      $SubCommand_UploadDefinition$Intercepted intercepted = ($SubCommand_UploadDefinition$Intercepted)bean;
      return super.injectBean(resolutionContext, (DefaultBeanContext)beanContext, bean);
   }

   @Override
   public Class getTargetDefinitionType() {
      return $SubCommand_UploadDefinition.class;
   }

   @Override
   public Class getTargetType() {
      return SubCommand_Upload.class;
   }

   @Override
   protected AnnotationMetadata resolveAnnotationMetadata() {
      return $$SubCommand_UploadDefinition$InterceptedDefinitionClass.$ANNOTATION_METADATA;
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
      return SubCommand_Upload.class;
   }
}
