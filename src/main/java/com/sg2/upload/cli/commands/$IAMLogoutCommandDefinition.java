package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.account.AccountManager;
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
class $IAMLogoutCommandDefinition extends AbstractBeanDefinition<IAMLogoutCommand> implements BeanFactory {
  protected $IAMLogoutCommandDefinition(
      Class $type,
      AnnotationMetadata $annotationMetadata,
      boolean $isSingleton,
      Argument[] $requiredComponents) {
    super($type, $annotationMetadata, $isSingleton, $requiredComponents);
  }

  public $IAMLogoutCommandDefinition() {
    this(
        IAMLogoutCommand.class,
        new DefaultAnnotationMetadata(
            (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),
            null,
            null,
            (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),
            null,
            false),
        false,
        new Argument[]{
          Argument.of(AccountManager.class, "accountManager", null, null),
          Argument.of(Console.class, "console", null, null)
        });
  }

  @Override
  public Object build(BeanResolutionContext $resolutionContext, BeanContext $context,
      BeanDefinition $beanDefinition) {
    return (IAMLogoutCommand) injectBean($resolutionContext, $context, new IAMLogoutCommand((AccountManager) super.getBeanForConstructorArgument($resolutionContext, $context, 0),(Console) super.getBeanForConstructorArgument($resolutionContext, $context, 1)));
  }

  protected Object injectBean(BeanResolutionContext $resolutionContext, BeanContext $context,
      Object $bean) {
    IAMLogoutCommand $instance = (IAMLogoutCommand) $bean;
    Object $creatingContext = null;
    return super.injectBean($resolutionContext, (DefaultBeanContext) $context, $bean);
  }

  protected AnnotationMetadata resolveAnnotationMetadata() {
    return $IAMLogoutCommandDefinitionClass.$ANNOTATION_METADATA;
  }

  public boolean isSingleton() {
    return false;
  }

  public boolean isIterable() {
    return false;
  }

  public boolean isPrimary() {
    return false;
  }

  public boolean isProvided() {
    return false;
  }

  public Optional getScope() {
    return Optional.empty();
  }

  public Map getTypeArgumentsMap() {
    return CollectionUtils.mapOf("java.util.concurrent.Callable", new Argument[]{
      Argument.of( Integer.class, "V")
    });
  }
}
