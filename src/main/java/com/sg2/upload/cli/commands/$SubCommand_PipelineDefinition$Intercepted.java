package com.sg2.upload.cli.commands;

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
class $SubCommand_PipelineDefinition$Intercepted extends SubCommand_Pipeline implements Intercepted {
   private final Interceptor[][] $interceptors;
   private final ExecutableMethod[] $proxyMethods;

   // Calls the original method, bypassing the interceptor chain
   Integer $$access$$call() {
      return super.call();
   }

   @Override
   public Integer call() {
      ExecutableMethod method = this.$proxyMethods[0];
      Interceptor[] interceptors = this.$interceptors[0];
      return (Integer)(new MethodInterceptorChain(interceptors, this, method)).proceed();
   }

   public $SubCommand_PipelineDefinition$Intercepted(Console console, BeanContext beanContext, Qualifier qualifier, List interceptorList) {
      super(console);
      this.$proxyMethods = new ExecutableMethod[1];
      this.$interceptors = new Interceptor[1][];
      this.$proxyMethods[0] = new $SubCommand_PipelineDefinition$$exec1(true);
      this.$interceptors[0] = InterceptorChain.resolveAroundInterceptors(beanContext, this.$proxyMethods[0], interceptorList);
   }
}
