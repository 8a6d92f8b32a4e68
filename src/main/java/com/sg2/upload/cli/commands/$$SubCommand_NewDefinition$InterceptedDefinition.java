package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.createbar.CreateBarService;
import com.sg2.upload.cli.gen2.createrun.Gen2CreateRunService;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.services.AccountService;
import com.sg2.upload.cli.gen2.services.OrderService;
import com.sg2.upload.cli.gen2.services.PatientDiseaseService;
import com.sg2.upload.cli.gen2.services.ProductService;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.security.IsAuthenticatedInterceptor;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.tools.Console;
import com.sg2.upload.cli.user.UserInfoService;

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
class $$SubCommand_NewDefinition$InterceptedDefinition extends $SubCommand_NewDefinition implements AdvisedBeanType<$SubCommand_NewDefinition$Intercepted>, BeanFactory, ProxyBeanDefinition<$SubCommand_NewDefinition$Intercepted> {
    protected $$SubCommand_NewDefinition$InterceptedDefinition(
        final Class bean, final AnnotationMetadata annotationMetadata, final boolean requiresReflection, final Argument[] constructorArguments
    ) {
        super(bean, annotationMetadata, requiresReflection, constructorArguments);
    }

    public $$SubCommand_NewDefinition$InterceptedDefinition() {
        this($SubCommand_NewDefinition$Intercepted.class,
                new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject",
                Collections.EMPTY_MAP), null, null,
                (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, false), false,
                new Argument[]{Argument.of(AccountManager.class, "accountManager", null, null),
                Argument.of(CreateBarService.class, "createBarService", null, null),
                Argument.of(Console.class, "console", null, null),
                Argument.of(TokenProvider.class, "tokenProvider", null, null),
                Argument.of(AccountService.class, "accountService", null, null),
                Argument.of(ProductService.class, "productService", null, null),
                Argument.of(FeatureToggleService.class, "featureToggle", null, null),
                Argument.of(Gen2CreateRunService.class, "gen2Service", null, null),
                Argument.of(SubCommand_Upload.class, "uploadCommand", null, null),
                Argument.of(UserInfoService.class, "userInfoService", null, null),
                Argument.of(ClientLocalDataServices.class, "clientLocalDataServices", null, null),
                Argument.of(OrderService.class, "orderService", null, null),
                Argument.of(PatientDiseaseService.class, "patientDiseaseService", null, null),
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
        return ($SubCommand_NewDefinition$Intercepted) this.injectBean(resolutionContext, context,
          new $SubCommand_NewDefinition$Intercepted((AccountManager) this.getBeanForConstructorArgument(resolutionContext, context, 0), (CreateBarService) this.getBeanForConstructorArgument(resolutionContext, context, 1), (Console) this.getBeanForConstructorArgument(resolutionContext, context, 2), (TokenProvider) this.getBeanForConstructorArgument(resolutionContext, context, 3), (AccountService) this.getBeanForConstructorArgument(resolutionContext, context, 4), (ProductService) this.getBeanForConstructorArgument(resolutionContext, context, 5), (FeatureToggleService) this.getBeanForConstructorArgument(resolutionContext, context, 6), (Gen2CreateRunService) this.getBeanForConstructorArgument(resolutionContext, context, 7), (SubCommand_Upload) this.getBeanForConstructorArgument(resolutionContext, context, 8), (UserInfoService) this.getBeanForConstructorArgument(resolutionContext, context, 9), (ClientLocalDataServices) this.getBeanForConstructorArgument(resolutionContext, context, 10), (OrderService) this.getBeanForConstructorArgument(resolutionContext, context, 11), (PatientDiseaseService) this.getBeanForConstructorArgument(resolutionContext, context, 12), (BeanContext) this.getBeanForConstructorArgument(resolutionContext, context, 13), (Qualifier) this.getBeanForConstructorArgument(resolutionContext, context, 14), (List) this.getBeanRegistrationsForConstructorArgument(resolutionContext, context, 15)));
    }

    @Override
    protected Object injectBean(final BeanResolutionContext resolutionContext, final BeanContext context,
        final Object bean) {
        $SubCommand_NewDefinition$Intercepted beanCasted = ($SubCommand_NewDefinition$Intercepted)bean;
        Object interceptedRef0;
        interceptedRef0 = null;
        return super.injectBean(resolutionContext, (DefaultBeanContext) context, beanCasted);
    }

    @Override
    public Class getTargetDefinitionType() {
        return $SubCommand_NewDefinition.class;
    }

    @Override
    public Class getTargetType() {
        return SubCommand_New.class;
    }

    @Override
    protected AnnotationMetadata resolveAnnotationMetadata() {
        return $$SubCommand_NewDefinition$InterceptedDefinitionClass.$ANNOTATION_METADATA;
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
        return SubCommand_New.class;
    }
}
