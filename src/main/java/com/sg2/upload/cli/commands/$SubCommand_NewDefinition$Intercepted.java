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
import com.sg2.upload.cli.tools.Console;
import com.sg2.upload.cli.user.UserInfoService;

import io.micronaut.aop.Intercepted;
import io.micronaut.aop.Interceptor;
import io.micronaut.aop.chain.InterceptorChain;
import io.micronaut.aop.chain.MethodInterceptorChain;
import io.micronaut.context.BeanContext;
import io.micronaut.context.Qualifier;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.ExecutableMethod;

import java.util.List;

/**
 * @see SubCommand_New
 */
@Generated
class $SubCommand_NewDefinition$Intercepted extends SubCommand_New implements Intercepted {
  private final Interceptor[][] interceptors;

  private final ExecutableMethod[] proxyMethods = new ExecutableMethod[1];

  // Direct access to the original call(), bypassing the interceptor chain
  Integer $$access$$call() {
    return super.call();
  }

  public Integer call() {
    ExecutableMethod $executableMethod1 = proxyMethods[0];
    Interceptor[] $interceptors2 = interceptors[0];
    return (Integer) new MethodInterceptorChain($interceptors2, this,$executableMethod1).proceed();
  }

  @SuppressWarnings(
      "ALL"
  )
  public $SubCommand_NewDefinition$Intercepted(AccountManager accountManager,
      CreateBarService createBarService, Console console, TokenProvider tokenProvider,
      AccountService accountService, ProductService productService,
      FeatureToggleService featureToggleService, Gen2CreateRunService gen2CreateRunService,
      SubCommand_Upload upload, UserInfoService userInfoService,
      ClientLocalDataServices clientLocalDataServices, OrderService orderService,
      PatientDiseaseService patientDiseaseService, BeanContext $beanContext, Qualifier $qualifier,
      List $interceptorList) {
    super(accountManager, createBarService, console, tokenProvider, accountService, productService, featureToggleService, gen2CreateRunService, upload, userInfoService, clientLocalDataServices, orderService, patientDiseaseService);
    interceptors = new Interceptor[1][];
    proxyMethods[0] = new $SubCommand_NewDefinition$$exec1(true);
    interceptors[0] = InterceptorChain.resolveAroundInterceptors($beanContext, proxyMethods[0], $interceptorList);
  }
}
