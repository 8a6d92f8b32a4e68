package com.sg2.upload.cli.account;

import com.sg2.ddm.iam.sdk.IAMOptions;
import com.sg2.upload.cli.services.AuthenticationService;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.tools.Console;

import io.micronaut.context.AbstractBeanDefinition;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.inject.Singleton;

@Generated
class $AccountManagerDefinition extends AbstractBeanDefinition<AccountManager> implements BeanFactory {
  public $AccountManagerDefinition() {
    this(AccountManager.class, new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false),false,new Argument[] {Argument.of(ClientLocalDataServices.class,"clientLocalDataServices",null,null)});
  }
   protected $AccountManagerDefinition(
      Class beanType,
      AnnotationMetadata annotationMetadata,
      boolean isConstructorResolved,
      Argument[] constructorArgumentTypes
  ) {
     super(beanType, annotationMetadata, isConstructorResolved, constructorArgumentTypes);
     super.addInjectionPoint(AccountManager.class,String.class,"environment",new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.PropertySource",AnnotationUtil.internMapOf("value",new AnnotationValue[]{new AnnotationValue("io.micronaut.context.annotation.Property",(Map)AnnotationUtil.internMapOf("name","micronaut.application.env"),AnnotationMetadataSupport.getDefaultValues("io.micronaut.context.annotation.Property"))})),null,null,(Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.PropertySource",AnnotationUtil.internMapOf("value",new AnnotationValue[]{new AnnotationValue("io.micronaut.context.annotation.Property",(Map)AnnotationUtil.internMapOf("name","micronaut.application.env"),AnnotationMetadataSupport.getDefaultValues("io.micronaut.context.annotation.Property"))})),null,false),null,false);
     super.addInjectionPoint(AccountManager.class,String.class,"ddmHost",new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.Value",AnnotationUtil.internMapOf("value", "${sg2-ddm.host}")),(Map)AnnotationUtil.internMapOf("javax.inject.Qualifier", Collections.EMPTY_MAP),(Map)AnnotationUtil.internMapOf("javax.inject.Qualifier", Collections.EMPTY_MAP),(Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.Value",AnnotationUtil.internMapOf("value", "${sg2-ddm.host}")),(Map)AnnotationUtil.internMapOf("javax.inject.Qualifier",AnnotationUtil.internListOf("io.micronaut.context.annotation.Value")),true),null,true);
     super.addInjectionPoint(AccountManager.class,AuthenticationService.class,"authenticationService",new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false),null,true);
     super.addInjectionPoint(AccountManager.class,Console.class,"console",new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false),null,true);
     super.addInjectionPoint(AccountManager.class,IAMOptions.class,"iamOptions",new DefaultAnnotationMetadata((Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map)AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false),null,true);
  }

  @Override
  public Object build(BeanResolutionContext resolutionContext, BeanContext context,
      BeanDefinition definition) {
    return injectBean(resolutionContext, context, new AccountManager((ClientLocalDataServices)super.getBeanForConstructorArgument(resolutionContext, context, 0)));
  }

  @Override
  protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, Object bean) {
    AccountManager beanCasted = (AccountManager) bean;
    beanCasted.environment = (String)super.getValueForField(resolutionContext, context, 0);
    super.injectBeanField(resolutionContext, (DefaultBeanContext)context, 1, (Object)beanCasted);
    super.injectBeanField(resolutionContext, (DefaultBeanContext)context, 2, (Object)beanCasted);
    super.injectBeanField(resolutionContext, (DefaultBeanContext)context, 3, (Object)beanCasted);
    super.injectBeanField(resolutionContext, (DefaultBeanContext)context, 4, (Object)beanCasted);
    return super.injectBean(resolutionContext, (DefaultBeanContext)context, bean);
  }

  @Override
  protected AnnotationMetadata resolveAnnotationMetadata() {
    return $AccountManagerDefinitionClass.$ANNOTATION_METADATA;
  }

  @Override
  public boolean isSingleton() {
    return true;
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
    return Optional.of(Singleton.class);
  }
}
