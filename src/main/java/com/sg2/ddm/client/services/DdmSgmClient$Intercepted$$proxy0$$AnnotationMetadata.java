/*
 * Describes the annotations of one HTTP client method that sends a POST to /sgm/bar/rest/{bar_id},
 * against a base URL taken from the property sg2-ddm.sgm-base-url. The static block runs once per
 * class load and registers default attribute values for every annotation type involved. Each
 * registration is skipped when that type already has defaults. The constructor hands
 * DefaultAnnotationMetadata five maps: the declared annotations, the declared stereotypes, all
 * stereotypes, all annotations, and for each stereotype the annotations that carry it. The static
 * helpers turn annotation and support classes into AnnotationClassValue instances. When a class
 * cannot be loaded, they fall back to its name.
 */
package com.sg2.ddm.client.services;

import io.micronaut.aop.Around;
import io.micronaut.aop.Introduction;
import io.micronaut.context.annotation.Executable;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.EntryPoint;
import io.micronaut.core.bind.annotation.Bindable;
import io.micronaut.http.annotation.Body;
import io.micronaut.http.annotation.HttpMethodMapping;
import io.micronaut.http.annotation.PathVariable;
import io.micronaut.http.annotation.Post;
import io.micronaut.http.annotation.UriMapping;
import io.micronaut.http.client.HttpClientConfiguration;
import io.micronaut.http.client.annotation.Client;
import io.micronaut.http.client.interceptor.HttpClientIntroductionAdvice;
import io.micronaut.http.hateoas.JsonError;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;
import io.micronaut.retry.annotation.Recoverable;

import java.util.Collections;
import java.util.Map;

class DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata extends io.micronaut.inject.annotation.DefaultAnnotationMetadata {
  static {
    // Executable defaults processOnStartup to false, so a lookup of that attribute gets false when
    // the method does not set it.
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.context.annotation.Executable")) { DefaultAnnotationMetadata.registerAnnotationDefaults(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.executableClass(), AnnotationUtil.internMapOf("processOnStartup",false));}
    // Bindable, like Recoverable, EntryPoint, Body and PathVariable below, is registered as a type
    // with no default attribute values.
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.core.bind.annotation.Bindable")) { DefaultAnnotationMetadata.registerAnnotationType(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.bindableClass());}
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.retry.annotation.Recoverable")) { DefaultAnnotationMetadata.registerAnnotationType(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.recoverableClass());}
    // Around gets its three boolean defaults, proxyTarget, hotswap and lazy, all false.
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.aop.Around")) { DefaultAnnotationMetadata.registerAnnotationDefaults(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.aroundClass(), AnnotationUtil.internMapOf("proxyTarget",false,"hotswap",false,"lazy",false));}
    // HttpMethodMapping and UriMapping default their value to "/", which is what a mapping without
    // an explicit path would resolve to.
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.HttpMethodMapping")) { DefaultAnnotationMetadata.registerAnnotationDefaults(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.httpMethodMappingClass(), AnnotationUtil.internMapOf("value","/"));}
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.core.annotation.EntryPoint")) { DefaultAnnotationMetadata.registerAnnotationType(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.entryPointClass());}
    // Client defaults its error type to JsonError and its configuration to
    // HttpClientConfiguration. The class values are built through the fallback helpers, so a
    // missing class does not stop registration.
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.client.annotation.Client")) { DefaultAnnotationMetadata.registerAnnotationDefaults(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.clientClass(), AnnotationUtil.internMapOf("errorType",DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.jsonErrorClass(),"configuration",DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.httpClientConfigurationClass()));}
    // Post defaults uri and value to "/", single to false, and produces, consumes and processes to
    // empty arrays.
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.Post")) { DefaultAnnotationMetadata.registerAnnotationDefaults(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.postClass(), AnnotationUtil.internMapOf("uri","/","produces",new Object[0],"single",false,"value","/","consumes",new Object[0],"processes",new Object[0]));}
    // Introduction defaults to no extra interfaces.
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.aop.Introduction")) { DefaultAnnotationMetadata.registerAnnotationDefaults(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.introductionClass(), AnnotationUtil.internMapOf("interfaces",new Object[0]));}
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.Body")) { DefaultAnnotationMetadata.registerAnnotationType(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.bodyClass());}
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.UriMapping")) { DefaultAnnotationMetadata.registerAnnotationDefaults(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.uriMappingClass(), AnnotationUtil.internMapOf("value","/"));}
    if(!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.PathVariable")) { DefaultAnnotationMetadata.registerAnnotationType(DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.pathVariableClass());}
  }
  @SuppressWarnings("unchecked")
  public DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata() {
    // The first map holds only what the method declares directly: Post, with the concrete path in
    // which bar_id is a path placeholder.
    super(
      (Map) AnnotationUtil.internMapOf("io.micronaut.http.annotation.Post",AnnotationUtil.internMapOf("value","/sgm/bar/rest/{bar_id}"))
,
      (Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Executable",Collections.EMPTY_MAP,"io.micronaut.http.annotation.UriMapping",AnnotationUtil.internMapOf("value","/sgm/bar/rest/{bar_id}"),"io.micronaut.http.annotation.HttpMethodMapping",AnnotationUtil.internMapOf("value","/sgm/bar/rest/{bar_id}"),"io.micronaut.core.annotation.EntryPoint",Collections.EMPTY_MAP)
,
      (Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Executable",Collections.EMPTY_MAP,"io.micronaut.context.annotation.Type",AnnotationUtil.internMapOf("value",new AnnotationClassValue[] {DdmSgmClient$Intercepted$$proxy0$$AnnotationMetadata.httpClientIntroductionAdviceClass()}),"io.micronaut.retry.annotation.Recoverable",Collections.EMPTY_MAP,"io.micronaut.aop.Around",Collections.EMPTY_MAP,"io.micronaut.aop.Introduction",Collections.EMPTY_MAP,"io.micronaut.http.annotation.HttpMethodMapping",AnnotationUtil.internMapOf("value","/sgm/bar/rest/{bar_id}"),"io.micronaut.core.annotation.EntryPoint",Collections.EMPTY_MAP,"io.micronaut.http.annotation.UriMapping",AnnotationUtil.internMapOf("value","/sgm/bar/rest/{bar_id}"),"javax.inject.Scope",Collections.EMPTY_MAP,"javax.inject.Singleton",Collections.EMPTY_MAP)
,
      (Map) AnnotationUtil.internMapOf("io.micronaut.http.annotation.Post",AnnotationUtil.internMapOf("value","/sgm/bar/rest/{bar_id}"),"io.micronaut.http.client.annotation.Client",AnnotationUtil.internMapOf("id","${sg2-ddm.sgm-base-url}","value","${sg2-ddm.sgm-base-url}"))
,
      (Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Executable",AnnotationUtil.internListOf("io.micronaut.http.annotation.Post","io.micronaut.http.annotation.HttpMethodMapping","io.micronaut.http.client.annotation.Client","io.micronaut.aop.Introduction","io.micronaut.retry.annotation.Recoverable","io.micronaut.aop.Around"),"io.micronaut.context.annotation.Type",AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client","io.micronaut.retry.annotation.Recoverable"),"io.micronaut.aop.Around",AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client","io.micronaut.retry.annotation.Recoverable"),"io.micronaut.retry.annotation.Recoverable",AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client"),"io.micronaut.aop.Introduction",AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client"),"io.micronaut.core.annotation.EntryPoint",AnnotationUtil.internListOf("io.micronaut.http.annotation.Post","io.micronaut.http.annotation.HttpMethodMapping"),"io.micronaut.http.annotation.HttpMethodMapping",AnnotationUtil.internListOf("io.micronaut.http.annotation.Post"),"javax.inject.Scope",AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client","javax.inject.Singleton"),"io.micronaut.http.annotation.UriMapping",AnnotationUtil.internListOf("io.micronaut.http.annotation.Post"),"javax.inject.Singleton",AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client"))
    );
  }
  /**
   * Used as the Type value, tying the method's interception to this advice class. If the class
   * cannot be loaded, the Throwable catch keeps metadata creation going with just its name.
   */
  static AnnotationClassValue httpClientIntroductionAdviceClass() {
    try { return new AnnotationClassValue(HttpClientIntroductionAdvice.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.http.client.interceptor.HttpClientIntroductionAdvice"); }
  }
  /**
   * The same pattern holds in every helper below: prefer the class reference, and on any
   * Throwable, such as a missing class, return the fully qualified name instead.
   */
  static AnnotationClassValue executableClass() {
    try { return new AnnotationClassValue(Executable.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.context.annotation.Executable"); }
  }
  static AnnotationClassValue bindableClass() {
    try { return new AnnotationClassValue(Bindable.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.core.bind.annotation.Bindable"); }
  }
  static AnnotationClassValue recoverableClass() {
    try { return new AnnotationClassValue(Recoverable.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.retry.annotation.Recoverable"); }
  }
  static AnnotationClassValue aroundClass() {
    try { return new AnnotationClassValue(Around.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.aop.Around"); }
  }
  static AnnotationClassValue httpMethodMappingClass() {
    try { return new AnnotationClassValue(HttpMethodMapping.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.http.annotation.HttpMethodMapping"); }
  }
  static AnnotationClassValue entryPointClass() {
    try { return new AnnotationClassValue(EntryPoint.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.core.annotation.EntryPoint"); }
  }
  static AnnotationClassValue clientClass() {
    try { return new AnnotationClassValue(Client.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.http.client.annotation.Client"); }
  }
  /**
   * Supplies the default errorType registered for Client.
   */
  static AnnotationClassValue jsonErrorClass() {
    try { return new AnnotationClassValue(JsonError.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.http.hateoas.JsonError"); }
  }
  /**
   * Supplies the default configuration class registered for Client.
   */
  static AnnotationClassValue httpClientConfigurationClass() {
    try { return new AnnotationClassValue(HttpClientConfiguration.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.http.client.HttpClientConfiguration"); }
  }
  /**
   * Used in the static block to register the Post defaults.
   */
  static AnnotationClassValue postClass() {
    try { return new AnnotationClassValue(Post.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.http.annotation.Post"); }
  }
  static AnnotationClassValue introductionClass() {
    try { return new AnnotationClassValue(Introduction.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.aop.Introduction"); }
  }
  static AnnotationClassValue bodyClass() {
    try { return new AnnotationClassValue(Body.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.http.annotation.Body"); }
  }
  static AnnotationClassValue uriMappingClass() {
    try { return new AnnotationClassValue(UriMapping.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.http.annotation.UriMapping"); }
  }
  /**
   * Used only for registering the PathVariable type, which has no default attributes.
   */
  static AnnotationClassValue pathVariableClass() {
    try { return new AnnotationClassValue(PathVariable.class); } catch (Throwable e) { return new AnnotationClassValue("io.micronaut.http.annotation.PathVariable"); }
  }
}
