package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.services.AccountService;
import com.sg2.upload.cli.gen2.services.ProductService;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.Console;
import com.sg2.upload.cli.user.UserInfoService;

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
class $SubCommand_PipelineDefinition extends AbstractBeanDefinition<SubCommand_Pipeline> implements BeanFactory {
   protected $SubCommand_PipelineDefinition(Class beanType, AnnotationMetadata metadata, boolean requiresReflection, Argument[] arguments) {
      super(beanType, metadata, requiresReflection, arguments);
      super.addInjectionPoint(SubCommand_Pipeline.class, ClientLogger.class, "clientLogger", new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, (Map)null, (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, false), null, true);
      super.addInjectionPoint(SubCommand_Pipeline.class, UserInfoService.class, "userInfoService", new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, (Map)null, (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, false), null, true);
      super.addInjectionPoint(SubCommand_Pipeline.class, ProductService.class, "productService", new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, (Map)null, (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, false), null, true);
      super.addInjectionPoint(SubCommand_Pipeline.class, AccountService.class, "accountService", new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, (Map)null, (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, false), null, true);
      super.addInjectionPoint(SubCommand_Pipeline.class, FeatureToggleService.class, "toggleService", new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, (Map)null, (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, false), null, true);
      super.addInjectionPoint(SubCommand_Pipeline.class, AccountManager.class, "accountManager", new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, (Map)null, (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, false), null, true);
      super.addInjectionPoint(SubCommand_Pipeline.class, TokenProvider.class, "tokenProvider", new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, (Map)null, (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, false), null, true);
      super.addExecutableMethod(new $SubCommand_PipelineDefinition$$exec1());
   }

   public $SubCommand_PipelineDefinition() {
      this(SubCommand_Pipeline.class, new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, (Map)null, (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, false), false, new Argument[]{Argument.of(Console.class, "console", (AnnotationMetadata)null, (Argument[])null)});
   }

   @Override
   public Object build(BeanResolutionContext resolutionContext, BeanContext beanContext, BeanDefinition definition) {
      SubCommand_Pipeline bean = new SubCommand_Pipeline((Console)super.getBeanForConstructorArgument(resolutionContext, beanContext, 0));
      return (SubCommand_Pipeline)this.injectBean(resolutionContext, beanContext, bean);
   }

   @Override
   protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext beanContext, Object bean) {
      SubCommand_Pipeline pipeline = (SubCommand_Pipeline)bean;
      super.injectBeanField(resolutionContext, (DefaultBeanContext)beanContext, 0, pipeline);
      super.injectBeanField(resolutionContext, (DefaultBeanContext)beanContext, 1, pipeline);
      super.injectBeanField(resolutionContext, (DefaultBeanContext)beanContext, 2, pipeline);
      super.injectBeanField(resolutionContext, (DefaultBeanContext)beanContext, 3, pipeline);
      super.injectBeanField(resolutionContext, (DefaultBeanContext)beanContext, 4, pipeline);
      super.injectBeanField(resolutionContext, (DefaultBeanContext)beanContext, 5, pipeline);
      super.injectBeanField(resolutionContext, (DefaultBeanContext)beanContext, 6, pipeline);
      return super.injectBean(resolutionContext, (DefaultBeanContext)beanContext, bean);
   }

   @Override
   protected AnnotationMetadata resolveAnnotationMetadata() {
      return $SubCommand_PipelineDefinitionClass.$ANNOTATION_METADATA;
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
      return CollectionUtils.mapOf("java.util.concurrent.Callable", new Argument[]{Argument.of(Integer.class, "V")});
   }
}
