package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.tools.ClientLogger;

import io.micronaut.aop.Intercepted;
import io.micronaut.aop.Interceptor;
import io.micronaut.aop.chain.InterceptorChain;
import io.micronaut.aop.chain.MethodInterceptorChain;
import io.micronaut.context.Qualifier;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.ExecutableMethod;

import java.util.List;

/**
* @generated
* @description Internal implementation detail of SubCommand_Upload.
*/
@Generated
@SuppressWarnings("all")
class $SubCommand_UploadDefinition$Intercepted extends SubCommand_Upload implements Intercepted {

	private final Interceptor[][] $interceptors;
	private final ExecutableMethod[] $proxyMethods = new ExecutableMethod[1];

	Integer $$access$$call() {
		return super.call();
	}

	public Integer call() {
		ExecutableMethod $proxyMethod = $proxyMethods[0];
		Interceptor[] interceptors = $interceptors[0];
		MethodInterceptorChain<Object, Integer> $chain = new MethodInterceptorChain<>(interceptors, this, $proxyMethod);
		return (Integer) $chain.proceed();
	}

	public $SubCommand_UploadDefinition$Intercepted(
		ClientLogger console, ClientLocalDataServices clds,
		io.micronaut.context.BeanContext $beanContext,
		Qualifier $qualifier,
		List $beanRegistrations
	) {
		super(console, clds);
		this.$interceptors = new Interceptor[1][];
		this.$proxyMethods[0] =  new $SubCommand_UploadDefinition$$exec1(true);
		this.$interceptors[0] = InterceptorChain.resolveAroundInterceptors($beanContext, $proxyMethods[0], $beanRegistrations);
	}

}
