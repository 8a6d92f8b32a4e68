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
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.services.HealthCheckService;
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
class $SubCommand_NewDefinition extends AbstractBeanDefinition<SubCommand_New> implements BeanFactory {
	protected $SubCommand_NewDefinition(Class $test, AnnotationMetadata $am, boolean $s,
			Argument[] $cva) {
		super($test, $am, $s, $cva);
		super.addInjectionPoint(SubCommand_New.class, String.class,
				"defaultDdmHost",
				new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Value",
				AnnotationUtil.internMapOf("value", "${sg2-ddm.host}")),
				(Map) AnnotationUtil.internMapOf("javax.inject.Qualifier", Collections.EMPTY_MAP),
				(Map) AnnotationUtil.internMapOf("javax.inject.Qualifier", Collections.EMPTY_MAP),
				(Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Value",
				AnnotationUtil.internMapOf("value", "${sg2-ddm.host}")),
				(Map) AnnotationUtil.internMapOf("javax.inject.Qualifier",
				AnnotationUtil.internListOf("io.micronaut.context.annotation.Value")), true), null, false);
		super.addInjectionPoint(SubCommand_New.class, String.class,
				"clientVersion",
				new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Value",
				AnnotationUtil.internMapOf("value", "${sg2-api.client.version}")),
				(Map) AnnotationUtil.internMapOf("javax.inject.Qualifier", Collections.EMPTY_MAP),
				(Map) AnnotationUtil.internMapOf("javax.inject.Qualifier", Collections.EMPTY_MAP),
				(Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Value",
				AnnotationUtil.internMapOf("value", "${sg2-api.client.version}")),
				(Map) AnnotationUtil.internMapOf("javax.inject.Qualifier",
				AnnotationUtil.internListOf("io.micronaut.context.annotation.Value")), true), null, false);
		super.addInjectionPoint(SubCommand_New.class, HealthCheckService.class,
				"healthCheckService",
				new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject",
				Collections.EMPTY_MAP), null, null,
				(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, false), null, true);
		super.addExecutableMethod(new $SubCommand_NewDefinition$$exec1());
	}

	public $SubCommand_NewDefinition() {
		this(SubCommand_New.class, new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, null, (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, false), false, new Argument[]{Argument.of(AccountManager.class, "accountManager", null, null), Argument.of(CreateBarService.class, "createBarService", null, null), Argument.of(Console.class, "console", null, null), Argument.of(TokenProvider.class, "tokenProvider", null, null), Argument.of(AccountService.class, "accountService", null, null), Argument.of(ProductService.class, "productService", null, null), Argument.of(FeatureToggleService.class, "featureToggle", null, null), Argument.of(Gen2CreateRunService.class, "gen2Service", null, null), Argument.of(SubCommand_Upload.class, "uploadCommand", null, null), Argument.of(UserInfoService.class, "userInfoService", null, null), Argument.of(ClientLocalDataServices.class, "clientLocalDataServices", null, null), Argument.of(OrderService.class, "orderService", null, null), Argument.of(PatientDiseaseService.class, "patientDiseaseService", null, null)});
	}

	@Override
	public Object build(BeanResolutionContext $bcr, BeanContext $bc, BeanDefinition $bd) {
		return injectBean($bcr, $bc, new SubCommand_New((AccountManager) super.getBeanForConstructorArgument($bcr, $bc, 0), (CreateBarService) super.getBeanForConstructorArgument($bcr, $bc, 1), (Console) super.getBeanForConstructorArgument($bcr, $bc, 2), (TokenProvider) super.getBeanForConstructorArgument($bcr, $bc, 3), (AccountService) super.getBeanForConstructorArgument($bcr, $bc, 4), (ProductService) super.getBeanForConstructorArgument($bcr, $bc, 5), (FeatureToggleService) super.getBeanForConstructorArgument($bcr, $bc, 6), (Gen2CreateRunService) super.getBeanForConstructorArgument($bcr, $bc, 7), (SubCommand_Upload) super.getBeanForConstructorArgument($bcr, $bc, 8), (UserInfoService) super.getBeanForConstructorArgument($bcr, $bc, 9), (ClientLocalDataServices) super.getBeanForConstructorArgument($bcr, $bc, 10), (OrderService) super.getBeanForConstructorArgument($bcr, $bc, 11), (PatientDiseaseService) super.getBeanForConstructorArgument($bcr, $bc, 12)));
	}

	@Override
	protected Object injectBean(BeanResolutionContext $bcr, BeanContext $bc, Object $bean) {
		SubCommand_New scn = (SubCommand_New) $bean;
		Object o1 = null;
		scn.defaultDdmHost = (String) super.getValueForField($bcr, $bc, 0);
		scn.clientVersion = (String) super.getValueForField($bcr, $bc, 1);
		super.injectBeanField($bcr, (DefaultBeanContext) $bc, 2, scn);
		return super.injectBean($bcr, (DefaultBeanContext) $bc, $bean);
	}

	@Override
	protected AnnotationMetadata resolveAnnotationMetadata() {
		return $SubCommand_NewDefinitionClass.$ANNOTATION_METADATA;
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
