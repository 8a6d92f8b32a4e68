package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.services.IamAuthenticationService;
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

@Generated
class $IAMLoginCommandDefinition extends AbstractBeanDefinition<IAMLoginCommand> implements BeanFactory {
   protected $IAMLoginCommandDefinition(Class type, AnnotationMetadata metadata, boolean requiresReflection, Argument[] arguments) {
      super(type, metadata, requiresReflection, arguments);
   }

   public $IAMLoginCommandDefinition() {
      this(
         IAMLoginCommand.class,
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
            Argument.of(IamAuthenticationService.class, "iamAuthenticationService", null, null),
            Argument.of(Console.class, "console", null, null)
         }
      );
   }

   @Override
   public Object build(BeanResolutionContext resolutionContext, BeanContext beanContext, BeanDefinition definition) {
      IAMLoginCommand command = new IAMLoginCommand(
         (IamAuthenticationService)super.getBeanForConstructorArgument(resolutionContext, beanContext, 0), (Console)super.getBeanForConstructorArgument(resolutionContext, beanContext, 1)
      );
      return (IAMLoginCommand)this.injectBean(resolutionContext, beanContext, command);
   }

   @Override
   protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext beanContext, Object bean) {
      // the cast checks the bean type
      IAMLoginCommand command = (IAMLoginCommand)bean;
      return super.injectBean(resolutionContext, (DefaultBeanContext)beanContext, bean);
   }

   @Override
   protected AnnotationMetadata resolveAnnotationMetadata() {
      return $IAMLoginCommandDefinitionClass.$ANNOTATION_METADATA;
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
   public Map getTypeArgumentsMap() {
      return CollectionUtils.mapOf(
         "java.util.concurrent.Callable",
         new Argument[]{Argument.of(Integer.class, "V")}
      );
   }
}
