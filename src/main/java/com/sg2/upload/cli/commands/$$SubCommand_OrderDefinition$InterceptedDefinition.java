package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.OrderService;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.security.IsAuthenticatedInterceptor;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.Console;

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
class $$SubCommand_OrderDefinition$InterceptedDefinition extends $SubCommand_OrderDefinition implements AdvisedBeanType<$SubCommand_OrderDefinition$Intercepted>, BeanFactory, ProxyBeanDefinition<$SubCommand_OrderDefinition$Intercepted> {
    protected $$SubCommand_OrderDefinition$InterceptedDefinition(
        final Class bean, final AnnotationMetadata annotationMetadata, final boolean requiresReflection, final Argument[] constructorArguments
    ) {
        super(bean, annotationMetadata, requiresReflection, constructorArguments);
    }

    public $$SubCommand_OrderDefinition$InterceptedDefinition() {
        this($SubCommand_OrderDefinition$Intercepted.class,
                new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject",
                Collections.EMPTY_MAP), null, null,
                (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, false), false,
                new Argument[]{Argument.of(AccountManager.class, "accountManager", null, null),
                Argument.of(ClientLogger.class, "out", null, null),
                Argument.of(OrderService.class, "orderService", null, null),
                Argument.of(FeatureToggleService.class, "toggleService", null, null),
                Argument.of(Console.class, "console", null, null),
                Argument.of(Gen2PatientService.class, "gen2PatientService", null, null),
                Argument.of(BeanContext.class, "$beanContext", null, null),
                Argument.of(Qualifier.class, "$qualifier",
                new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.annotation.Nullable",
                Collections.EMPTY_MAP), null, null,
                (Map) AnnotationUtil.internMapOf("javax.annotation.Nullable", Collections.EMPTY_MAP), null, false),
                null),
                Argument.of(List.class, "$interceptors",
                new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("io.micronaut.inject.qualifiers.InterceptorBindingQualifier",
                AnnotationUtil.internMapOf("value",
                new AnnotationValue[]{new AnnotationValue<>("io.micronaut.aop.InterceptorBinding",
                (Map) AnnotationUtil.internMapOf("interceptorType",
                new AnnotationClassValue[]{$micronaut_load_class_value_0()}, "value",
                new AnnotationClassValue[]{$micronaut_load_class_value_1()}, "kind", "AROUND"),
                AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding"))})), null, null,
                (Map) AnnotationUtil.internMapOf("io.micronaut.inject.qualifiers.InterceptorBindingQualifier",
                AnnotationUtil.internMapOf("value",
                new AnnotationValue[]{new AnnotationValue<>("io.micronaut.aop.InterceptorBinding",
                (Map) AnnotationUtil.internMapOf("interceptorType",
                new AnnotationClassValue[]{$micronaut_load_class_value_0()}, "value",
                new AnnotationClassValue[]{$micronaut_load_class_value_1()}, "kind", "AROUND"),
                AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding"))})), null, false),
                Argument.of(BeanRegistration.class, "E", null, new Argument[]{Argument.of(Interceptor.class, "T")}))});
    }

    static AnnotationClassValue $micronaut_load_class_value_0() {
        try {
            return new AnnotationClassValue<>(IsAuthenticatedInterceptor.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("com.sg2.upload.cli.security.IsAuthenticatedInterceptor");
        }
    }

    static AnnotationClassValue $micronaut_load_class_value_1() {
        try {
            return new AnnotationClassValue<>(IsAuthenticated.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("com.sg2.upload.cli.security.IsAuthenticated");
        }
    }

    @Override
    public Object build(final BeanResolutionContext resolutionContext, final BeanContext context,
        final BeanDefinition definition) {
        return ($SubCommand_OrderDefinition$Intercepted) this.injectBean(resolutionContext, context,
          new $SubCommand_OrderDefinition$Intercepted((AccountManager) this.getBeanForConstructorArgument(resolutionContext, context, 0), (ClientLogger) this.getBeanForConstructorArgument(resolutionContext, context, 1), (OrderService) this.getBeanForConstructorArgument(resolutionContext, context, 2), (FeatureToggleService) this.getBeanForConstructorArgument(resolutionContext, context, 3), (Console) this.getBeanForConstructorArgument(resolutionContext, context, 4), (Gen2PatientService) this.getBeanForConstructorArgument(resolutionContext, context, 5), (BeanContext) this.getBeanForConstructorArgument(resolutionContext, context, 6), (Qualifier) this.getBeanForConstructorArgument(resolutionContext, context, 7), (List) this.getBeanRegistrationsForConstructorArgument(resolutionContext, context, 8)));
    }

    @Override
    protected Object injectBean(final BeanResolutionContext resolutionContext, final BeanContext context,
        final Object bean) {
        $SubCommand_OrderDefinition$Intercepted beanCasted = ($SubCommand_OrderDefinition$Intercepted)bean;
        Object interceptedRef0;
        interceptedRef0 = null;
        return super.injectBean(resolutionContext, (DefaultBeanContext) context, beanCasted);
    }

    @Override
    public Class getTargetDefinitionType() {
        return $SubCommand_OrderDefinition.class;
    }

    @Override
    public Class getTargetType() {
        return SubCommand_Order.class;
    }

    @Override
    protected AnnotationMetadata resolveAnnotationMetadata() {
        return $$SubCommand_OrderDefinition$InterceptedDefinitionClass.$ANNOTATION_METADATA;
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
        return SubCommand_Order.class;
    }
}
