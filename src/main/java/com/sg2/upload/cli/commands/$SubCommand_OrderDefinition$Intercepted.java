package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.OrderService;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.Console;

import io.micronaut.aop.Intercepted;
import io.micronaut.aop.Interceptor;
import io.micronaut.aop.chain.InterceptorChain;
import io.micronaut.aop.chain.MethodInterceptorChain;
import io.micronaut.context.BeanContext;
import io.micronaut.context.Qualifier;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.ExecutableMethod;

import java.util.List;

@Generated
class $SubCommand_OrderDefinition$Intercepted extends SubCommand_Order implements Intercepted {
	private final Interceptor[][] $interceptors;

	private final ExecutableMethod[] $proxyMethods = new ExecutableMethod[1];

	Integer $$access$$call() {
		return super.call();
	}

	@Override
	public Integer call() {
		final ExecutableMethod $executableMethod = $proxyMethods[0];
		final Interceptor[] $interceptorChain = $interceptors[0];
		return (Integer) (new MethodInterceptorChain($interceptorChain, this, $executableMethod)).proceed();
	}

	public $SubCommand_OrderDefinition$Intercepted(AccountManager accountManager, ClientLogger out, OrderService orderService, FeatureToggleService toggleService, Console console, Gen2PatientService gen2PatientService, BeanContext $beanContext, Qualifier $q, List $interceptorList) {
		super(accountManager, out, orderService, toggleService, console, gen2PatientService);
		$interceptors = new Interceptor[1][];
		$proxyMethods[0] = new $SubCommand_OrderDefinition$$exec1(true);
		$interceptors[0] = InterceptorChain.resolveAroundInterceptors($beanContext, $proxyMethods[0], $interceptorList);
	}
}
