package com.sg2.upload.cli.services;

import io.micronaut.aop.Around;
import io.micronaut.aop.Introduction;
import io.micronaut.context.AbstractBeanDefinitionReference;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.http.client.HttpClientConfiguration;
import io.micronaut.http.client.annotation.Client;
import io.micronaut.http.hateoas.JsonError;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;
import io.micronaut.retry.annotation.Recoverable;

import java.util.Collections;
import java.util.Map;

/**
 * Bean definition reference for {@code com.sg2.upload.cli.services.HealthCheckService}.
 */
@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public final class $HealthCheckServiceDefinitionClass extends AbstractBeanDefinitionReference {
  public $HealthCheckServiceDefinitionClass(

  ) {
    super("com.sg2.upload.cli.services.HealthCheckService", "com.sg2.upload.cli.services.$HealthCheckServiceDefinition");
  }

  @Override
  public BeanDefinition load() {
    return new $HealthCheckServiceDefinition();
  }

  @Override
  public Class getBeanDefinitionType() {
    return $HealthCheckServiceDefinition.class;
  }

  @Override
  public Class getBeanType() {
    return HealthCheckService.class;
  }

  public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      (Map) AnnotationUtil.internMapOf(
          "javax.inject.Singleton", Collections.EMPTY_MAP
      ),
      (Map) AnnotationUtil.internMapOf(
          "javax.inject.Scope", Collections.EMPTY_MAP
      ),
      (Map) AnnotationUtil.internMapOf(
          "javax.inject.Scope", Collections.EMPTY_MAP
      ),
      (Map) AnnotationUtil.internMapOf(
          "javax.inject.Singleton", Collections.EMPTY_MAP
      ),
      (Map) AnnotationUtil.internMapOf(
          "javax.inject.Scope", AnnotationUtil.internListOf(
          "javax.inject.Singleton"
      )
      ),
      false
  );
   static {
    DefaultAnnotationMetadata.registerAnnotationDefaults(loadClientClassValue(), AnnotationUtil.internMapOf(
            "errorType", loadJsonErrorClassValue(),
            "configuration", loadHttpClientConfigurationClassValue(),
            "httpVersion", "HTTP_1_1"
    ));
    DefaultAnnotationMetadata.registerAnnotationDefaults(loadIntroductionClassValue(), AnnotationUtil.internMapOf(
            "interfaces", new Object[0]
    ));
    DefaultAnnotationMetadata.registerAnnotationType(loadRecoverableClassValue());
    DefaultAnnotationMetadata.registerAnnotationDefaults(loadAroundClassValue(), AnnotationUtil.internMapOf(
            "proxyTarget", Boolean.valueOf(false),
            "hotswap", Boolean.valueOf(false),
            "lazy", Boolean.valueOf(false)
    ));
  }


    static AnnotationClassValue loadClientClassValue() {
      try {
        return new AnnotationClassValue(Client.class);
      } catch (Throwable e) {
      }
      return new AnnotationClassValue("io.micronaut.http.client.annotation.Client");
    }

    static AnnotationClassValue loadJsonErrorClassValue() {
      try {
        return new AnnotationClassValue(JsonError.class);
      } catch (Throwable e) {
      }
      return new AnnotationClassValue("io.micronaut.http.hateoas.JsonError");
    }

    static AnnotationClassValue loadHttpClientConfigurationClassValue() {
      try {
        return new AnnotationClassValue(HttpClientConfiguration.class);
      } catch (Throwable e) {
      }
      return new AnnotationClassValue("io.micronaut.http.client.HttpClientConfiguration");
    }

    static AnnotationClassValue loadIntroductionClassValue() {
      try {
        return new AnnotationClassValue(Introduction.class);
      } catch (Throwable e) {
      }
      return new AnnotationClassValue("io.micronaut.aop.Introduction");
    }

    static AnnotationClassValue loadRecoverableClassValue() {
      try {
        return new AnnotationClassValue(Recoverable.class);
      } catch (Throwable e) {
      }
      return new AnnotationClassValue("io.micronaut.retry.annotation.Recoverable");
    }

    static AnnotationClassValue loadAroundClassValue() {
      try {
        return new AnnotationClassValue(Around.class);
      } catch (Throwable e) {
      }
      return new AnnotationClassValue("io.micronaut.aop.Around");
    }

  @Override
  public AnnotationMetadata getAnnotationMetadata() {
    return $ANNOTATION_METADATA;
  }

  @Override
  public boolean isSingleton() {
    return true;
  }

  @Override
  public boolean isConfigurationProperties() {
    return false;
  }
}
