package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.PatientDiseaseService;
import com.sg2.upload.cli.patient.PatientService;
import com.sg2.upload.cli.tools.ClientLogger;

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
class $SubCommand_PatientDefinition extends AbstractBeanDefinition<SubCommand_Patient> implements BeanFactory {
   protected $SubCommand_PatientDefinition(Class beanType, AnnotationMetadata metadata, boolean requiresReflection, Argument[] arguments) {
      super(beanType, metadata, requiresReflection, arguments);
      super.addExecutableMethod(new $SubCommand_PatientDefinition$$exec1());
   }

   public $SubCommand_PatientDefinition() {
      this(SubCommand_Patient.class, new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, (Map)null, (Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.emptyMap()), (Map)null, false), false, new Argument[]{Argument.of(AccountManager.class, "accountManager", (AnnotationMetadata)null, (Argument[])null), Argument.of(ClientLogger.class, "out", (AnnotationMetadata)null, (Argument[])null), Argument.of(PatientService.class, "patientService", (AnnotationMetadata)null, (Argument[])null), Argument.of(Gen2PatientService.class, "gen2PatientService", (AnnotationMetadata)null, (Argument[])null), Argument.of(FeatureToggleService.class, "toggleService", (AnnotationMetadata)null, (Argument[])null), Argument.of(PatientDiseaseService.class, "patientDiseaseService", (AnnotationMetadata)null, (Argument[])null)});
   }

   @Override
   public Object build(BeanResolutionContext resolutionContext, BeanContext beanContext, BeanDefinition definition) {
      SubCommand_Patient bean = new SubCommand_Patient((AccountManager)super.getBeanForConstructorArgument(resolutionContext, beanContext, 0), (ClientLogger)super.getBeanForConstructorArgument(resolutionContext, beanContext, 1), (PatientService)super.getBeanForConstructorArgument(resolutionContext, beanContext, 2), (Gen2PatientService)super.getBeanForConstructorArgument(resolutionContext, beanContext, 3), (FeatureToggleService)super.getBeanForConstructorArgument(resolutionContext, beanContext, 4), (PatientDiseaseService)super.getBeanForConstructorArgument(resolutionContext, beanContext, 5));
      return (SubCommand_Patient)this.injectBean(resolutionContext, beanContext, bean);
   }

   @Override
   protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext beanContext, Object bean) {
      SubCommand_Patient patient = (SubCommand_Patient)bean;
      return super.injectBean(resolutionContext, (DefaultBeanContext)beanContext, bean);
   }

   @Override
   protected AnnotationMetadata resolveAnnotationMetadata() {
      return $SubCommand_PatientDefinitionClass.$ANNOTATION_METADATA;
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
