package com.sg2.upload.cli.services;

import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.tools.ServiceUrlLocator;

import io.micronaut.context.AbstractBeanDefinition;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.http.client.HttpClient;
import io.micronaut.http.client.annotation.Client;
import io.micronaut.http.client.interceptor.HttpClientIntroductionAdvice;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;
import io.micronaut.retry.annotation.Recoverable;
import io.micronaut.retry.intercept.RecoveryInterceptor;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.inject.Singleton;

@Generated
class $HealthCheckServiceDefinition extends AbstractBeanDefinition<HealthCheckService> implements BeanFactory {
    protected $HealthCheckServiceDefinition(
            Class beanType,
            AnnotationMetadata annotationMetadata,
            boolean isSingleton,
            Argument[] constructorArgs
    ) {
        super(beanType, annotationMetadata, isSingleton, constructorArgs);
        
        super.addInjectionPoint(
            HealthCheckService.class, TokenProvider.class, "tokenProvider", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf(
            "javax.inject.Inject", Collections.EMPTY_MAP
        ), null, null, (Map) AnnotationUtil.internMapOf(
            "javax.inject.Inject", Collections.EMPTY_MAP
        ), null, false), null, false
        );
        super.addInjectionPoint(
            HealthCheckService.class, ServiceUrlLocator.class, "serviceUrlLocator", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf(
            "javax.inject.Inject", Collections.EMPTY_MAP
        ), null, null, (Map) AnnotationUtil.internMapOf(
            "javax.inject.Inject", Collections.EMPTY_MAP
        ), null, false), null, false
        );
        super.addInjectionPoint(
            HealthCheckService.class, HttpClient.class, "httpClient", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf(
            "javax.inject.Inject", Collections.EMPTY_MAP, 
            "io.micronaut.aop.InterceptorBindingDefinitions", AnnotationUtil.internMapOf(
            "value", new AnnotationValue[]{
                new AnnotationValue<>("io.micronaut.aop.InterceptorBinding", (Map) AnnotationUtil.internMapOf(
                    "interceptorType", new AnnotationClassValue[]{
                        loadRecoveryInterceptorClassValue()
                    }, 
                    "value", new AnnotationClassValue[]{
                        loadRecoverableClassValue()
                    }, 
                    "kind", "AROUND"
                ), AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding")), 
                new AnnotationValue<>("io.micronaut.aop.InterceptorBinding", (Map) AnnotationUtil.internMapOf(
                    "interceptorType", new AnnotationClassValue[]{
                        loadHttpClientIntroductionAdviceClassValue()
                    }, 
                    "value", new AnnotationClassValue[]{
                        loadClientClassValue()
                    }, 
                    "kind", "INTRODUCTION"
                ), AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding"))
            }), 
            "io.micronaut.http.client.annotation.Client", AnnotationUtil.internMapOf(
            "id", "/", 
            "value", "/"
        )
        ), (Map) AnnotationUtil.internMapOf(
            "javax.inject.Scope", Collections.EMPTY_MAP, 
            "io.micronaut.context.annotation.Type", AnnotationUtil.internMapOf(
            "value", new AnnotationClassValue[]{
                loadHttpClientIntroductionAdviceClassValue()
            }
        ), 
            "io.micronaut.retry.annotation.Recoverable", Collections.EMPTY_MAP, 
            "io.micronaut.aop.Around", Collections.EMPTY_MAP, 
            "io.micronaut.aop.Introduction", Collections.EMPTY_MAP, 
            "javax.inject.Singleton", Collections.EMPTY_MAP
        ), (Map) AnnotationUtil.internMapOf(
            "javax.inject.Scope", Collections.EMPTY_MAP, 
            "io.micronaut.context.annotation.Type", AnnotationUtil.internMapOf(
            "value", new AnnotationClassValue[]{
                loadHttpClientIntroductionAdviceClassValue()
            }
        ), 
            "io.micronaut.retry.annotation.Recoverable", Collections.EMPTY_MAP, 
            "io.micronaut.aop.Around", Collections.EMPTY_MAP, 
            "io.micronaut.aop.Introduction", Collections.EMPTY_MAP, 
            "javax.inject.Singleton", Collections.EMPTY_MAP
        ), (Map) AnnotationUtil.internMapOf(
            "javax.inject.Inject", Collections.EMPTY_MAP, 
            "io.micronaut.aop.InterceptorBindingDefinitions", AnnotationUtil.internMapOf(
            "value", new AnnotationValue[]{
                new AnnotationValue<>("io.micronaut.aop.InterceptorBinding", (Map) AnnotationUtil.internMapOf(
                    "interceptorType", new AnnotationClassValue[]{
                        loadRecoveryInterceptorClassValue()
                    }, 
                    "value", new AnnotationClassValue[]{
                        loadRecoverableClassValue()
                    }, 
                    "kind", "AROUND"
                ), AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding")), 
                new AnnotationValue<>("io.micronaut.aop.InterceptorBinding", (Map) AnnotationUtil.internMapOf(
                    "interceptorType", new AnnotationClassValue[]{
                        loadHttpClientIntroductionAdviceClassValue()
                    }, 
                    "value", new AnnotationClassValue[]{
                        loadClientClassValue()
                    }, 
                    "kind", "INTRODUCTION"
                ), AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding"))
            }), 
            "io.micronaut.http.client.annotation.Client", AnnotationUtil.internMapOf(
            "id", "/", 
            "value", "/"
        )
        ), (Map) AnnotationUtil.internMapOf(
            "javax.inject.Scope", AnnotationUtil.internListOf(
                "io.micronaut.http.client.annotation.Client", "javax.inject.Singleton"
            ), 
            "io.micronaut.context.annotation.Type", AnnotationUtil.internListOf(
                "io.micronaut.http.client.annotation.Client", "io.micronaut.retry.annotation.Recoverable"
            ), 
            "io.micronaut.aop.Around", AnnotationUtil.internListOf(
                "io.micronaut.http.client.annotation.Client", "io.micronaut.retry.annotation.Recoverable"
            ), 
            "io.micronaut.retry.annotation.Recoverable", AnnotationUtil.internListOf(
                "io.micronaut.http.client.annotation.Client"
            ), 
            "javax.inject.Singleton", AnnotationUtil.internListOf(
                "io.micronaut.http.client.annotation.Client"
            ), 
            "io.micronaut.aop.Introduction", AnnotationUtil.internListOf(
                "io.micronaut.http.client.annotation.Client"
            )
        ), false), null, false
        );
        super.addInjectionPoint(
            HealthCheckService.class, java.lang.String.class, "iamUrl", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf(
            "io.micronaut.context.annotation.Value", AnnotationUtil.internMapOf(
            "value", "${iam.host:`https://iam.vendor.example`}"
        )
        ), (Map) AnnotationUtil.internMapOf(
            "javax.inject.Qualifier", Collections.EMPTY_MAP
        ), (Map) AnnotationUtil.internMapOf(
            "javax.inject.Qualifier", Collections.EMPTY_MAP
        ), (Map) AnnotationUtil.internMapOf(
            "io.micronaut.context.annotation.Value", AnnotationUtil.internMapOf(
            "value", "${iam.host:`https://iam.vendor.example`}"
        )
        ), (Map) AnnotationUtil.internMapOf(
            "javax.inject.Qualifier", AnnotationUtil.internListOf(
            "io.micronaut.context.annotation.Value"
        )
        ), true), null, true
        );
    }

    public $HealthCheckServiceDefinition() {
        this(HealthCheckService.class, null, false, null);
    }

    @Override
    public java.lang.Object build(BeanResolutionContext resolutionContext, BeanContext context,
    			BeanDefinition definition) {
        return injectBean(resolutionContext, context, new HealthCheckService());
    }

    @Override
    protected java.lang.Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, java.lang.Object bean) {
        HealthCheckService ref = (HealthCheckService) bean;
        java.lang.Object instance = null;
        ref.tokenProvider = (TokenProvider) super.getBeanForField(resolutionContext, context, 0);
        ref.serviceUrlLocator = (ServiceUrlLocator) super.getBeanForField(resolutionContext, context, 1);
        ref.httpClient = (HttpClient) super.getBeanForField(resolutionContext, context, 2);
        super.injectBeanField(resolutionContext, (DefaultBeanContext) context, 3, ref);
        return super.injectBean(resolutionContext, (DefaultBeanContext) context, bean);
    }

        static AnnotationClassValue loadRecoveryInterceptorClassValue() {
          try {
            return new AnnotationClassValue(RecoveryInterceptor.class);
          } catch (Throwable e) {
          }
          return new AnnotationClassValue("io.micronaut.retry.intercept.RecoveryInterceptor");
        }
    
        static AnnotationClassValue loadRecoverableClassValue() {
          try {
            return new AnnotationClassValue(Recoverable.class);
          } catch (Throwable e) {
          }
          return new AnnotationClassValue("io.micronaut.retry.annotation.Recoverable");
        }
    
        static AnnotationClassValue loadHttpClientIntroductionAdviceClassValue() {
          try {
            return new AnnotationClassValue(HttpClientIntroductionAdvice.class);
          } catch (Throwable e) {
          }
          return new AnnotationClassValue("io.micronaut.http.client.interceptor.HttpClientIntroductionAdvice");
        }
    
        static AnnotationClassValue loadClientClassValue() {
          try {
            return new AnnotationClassValue(Client.class);
          } catch (Throwable e) {
          }
          return new AnnotationClassValue("io.micronaut.http.client.annotation.Client");
        }

    @Override
    protected AnnotationMetadata resolveAnnotationMetadata() {
      return $HealthCheckServiceDefinitionClass.$ANNOTATION_METADATA;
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
    public Optional getScope(

        ) {
      return Optional.of(Singleton.class);
    }


}
