package com.sg2.upload.cli.gen2.createrun;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.gen2.createrun.serialnumber.SerialNumberErpValidator;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.services.AccountService;
import com.sg2.upload.cli.gen2.services.AnalysisMgmtService;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.GenomicDataService;
import com.sg2.upload.cli.gen2.services.OrderService;
import com.sg2.upload.cli.gen2.services.PatientDiseaseService;
import com.sg2.upload.cli.gen2.services.ProductService;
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
class $Gen2CreateRunServiceImplDefinition extends AbstractBeanDefinition<Gen2CreateRunServiceImpl> implements BeanFactory {
    protected $Gen2CreateRunServiceImplDefinition(Class beanClass, AnnotationMetadata annotationMetadata, boolean singleton, Argument[] constructorArguments) {
        super(beanClass, annotationMetadata, singleton, constructorArguments);
    }

    public $Gen2CreateRunServiceImplDefinition() {
        this(Gen2CreateRunServiceImpl.class, new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, null, (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, false), false, new Argument[]{Argument.of(AccountManager.class, "accountManager", null, null), Argument.of(GenomicDataService.class, "genomicDataService", null, null), Argument.of(AnalysisMgmtService.class, "analysisMgmtService", null, null), Argument.of(Gen2PatientService.class, "patientService", null, null), Argument.of(ProductService.class, "productService", null, null), Argument.of(SerialNumberErpValidator.class, "serialNumberErpValidator", null, null), Argument.of(FeatureToggleService.class, "toggleService", null, null), Argument.of(TokenProvider.class, "tokenProvider", null, null), Argument.of(UserInfoService.class, "userInfoService", null, null), Argument.of(AccountService.class, "accountService", null, null), Argument.of(OrderService.class, "orderService", null, null), Argument.of(PatientDiseaseService.class, "patientDiseaseService", null, null)});
    }

    @Override
    public Object build(BeanResolutionContext resolutionContext, BeanContext context, BeanDefinition definition) {
        return injectBean(resolutionContext, context, new Gen2CreateRunServiceImpl((AccountManager) super.getBeanForConstructorArgument(resolutionContext, context, 0), (GenomicDataService) super.getBeanForConstructorArgument(resolutionContext, context, 1), (AnalysisMgmtService) super.getBeanForConstructorArgument(resolutionContext, context, 2), (Gen2PatientService) super.getBeanForConstructorArgument(resolutionContext, context, 3), (ProductService) super.getBeanForConstructorArgument(resolutionContext, context, 4), (SerialNumberErpValidator) super.getBeanForConstructorArgument(resolutionContext, context, 5), (FeatureToggleService) super.getBeanForConstructorArgument(resolutionContext, context, 6), (TokenProvider) super.getBeanForConstructorArgument(resolutionContext, context, 7), (UserInfoService) super.getBeanForConstructorArgument(resolutionContext, context, 8), (AccountService) super.getBeanForConstructorArgument(resolutionContext, context, 9), (OrderService) super.getBeanForConstructorArgument(resolutionContext, context, 10), (PatientDiseaseService) super.getBeanForConstructorArgument(resolutionContext, context, 11)));
    }

    @Override
    protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, Object bean) {
        Gen2CreateRunServiceImpl gen2CreateRunService = (Gen2CreateRunServiceImpl) bean;
        Object injected = null;
        return super.injectBean(resolutionContext, (DefaultBeanContext) context, bean);
    }

    @Override
    protected AnnotationMetadata resolveAnnotationMetadata() {
        return $Gen2CreateRunServiceImplDefinitionClass.$ANNOTATION_METADATA;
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
        return CollectionUtils.mapOf("com.sg2.upload.cli.gen2.createrun.Gen2CreateRunService", null);
    }
}
