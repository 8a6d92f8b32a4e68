package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.OrderService;
import com.sg2.upload.cli.tools.ClientLogger;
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
class $SubCommand_OrderDefinition extends AbstractBeanDefinition<SubCommand_Order> implements BeanFactory {
	protected $SubCommand_OrderDefinition(Class $test, AnnotationMetadata $am, boolean $s,
			Argument[] $cva) {
		super($test, $am, $s, $cva);
		super.addExecutableMethod(new $SubCommand_OrderDefinition$$exec1());
	}

	public $SubCommand_OrderDefinition() {
		this(SubCommand_Order.class, new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, null, (Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, false), false, new Argument[]{Argument.of(AccountManager.class, "accountManager", null, null), Argument.of(ClientLogger.class, "out", null, null), Argument.of(OrderService.class, "orderService", null, null), Argument.of(FeatureToggleService.class, "toggleService", null, null), Argument.of(Console.class, "console", null, null), Argument.of(Gen2PatientService.class, "gen2PatientService", null, null)});
	}

	@Override
	public Object build(BeanResolutionContext $bcr, BeanContext $bc, BeanDefinition $bd) {
		return injectBean($bcr, $bc, new SubCommand_Order((AccountManager) super.getBeanForConstructorArgument($bcr, $bc, 0), (ClientLogger) super.getBeanForConstructorArgument($bcr, $bc, 1), (OrderService) super.getBeanForConstructorArgument($bcr, $bc, 2), (FeatureToggleService) super.getBeanForConstructorArgument($bcr, $bc, 3), (Console) super.getBeanForConstructorArgument($bcr, $bc, 4), (Gen2PatientService) super.getBeanForConstructorArgument($bcr, $bc, 5)));
	}

	@Override
	protected Object injectBean(BeanResolutionContext $bcr, BeanContext $bc, Object $bean) {
		SubCommand_Order order = (SubCommand_Order) $bean;
		Object o1 = null;
		return super.injectBean($bcr, (DefaultBeanContext) $bc, $bean);
	}

	@Override
	protected AnnotationMetadata resolveAnnotationMetadata() {
		return $SubCommand_OrderDefinitionClass.$ANNOTATION_METADATA;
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
