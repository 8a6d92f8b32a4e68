/*
 * Describes the annotations on the DdmSgmClient client type itself, mainly Client, whose base URL
 * comes from the sg2-ddm.sgm-base-url property. The static initializer registers default attribute
 * values for Executable, Around, Introduction and Client, and registers Recoverable as a bare
 * type, each only when it is not already in the shared registry. The constructor then gives
 * DefaultAnnotationMetadata the same five maps as the method-level metadata class. The load
 * helpers supply class values with a name-only fallback.
 */
package com.sg2.ddm.client.services;

import io.micronaut.aop.Around;
import io.micronaut.aop.Introduction;
import io.micronaut.context.annotation.Executable;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.http.client.HttpClientConfiguration;
import io.micronaut.http.client.annotation.Client;
import io.micronaut.http.client.interceptor.HttpClientIntroductionAdvice;
import io.micronaut.http.hateoas.JsonError;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;
import io.micronaut.retry.annotation.Recoverable;

import java.util.Collections;
import java.util.Map;

/**
 * Annotation metadata for the client class.
 */
class $DdmSgmClient$InterceptedDefinitionClass$$AnnotationMetadata extends DefaultAnnotationMetadata {


    static {
        // The guards make repeated registration harmless, since the method-level metadata class
        // registers these same five types too.
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.context.annotation.Executable")) {
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadExecutable(), AnnotationUtil.internMapOf("processOnStartup", false));
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.retry.annotation.Recoverable")) {
            DefaultAnnotationMetadata.registerAnnotationType(loadRecoverable());
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.aop.Around")) {
            // proxyTarget, hotswap and lazy default to false, and the client gets these Around
            // defaults through Client and Recoverable.
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadAround(), AnnotationUtil.internMapOf("proxyTarget", false, "hotswap", false, "lazy", false));
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.aop.Introduction")) {
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadIntroduction(), AnnotationUtil.internMapOf("interfaces", new Object[]{}));
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.client.annotation.Client")) {
            // errorType defaults to JsonError and configuration to HttpClientConfiguration for a
            // client that leaves them unset.
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadClient(), AnnotationUtil.internMapOf("errorType", loadJsonError(), "configuration", loadHttpClientConfiguration()));
        }
    }

    /**
     * Unlike the method metadata, the declared and the full stereotype maps are identical here, so
     * every annotation comes from the class itself. Client is the only direct annotation, and the
     * rest (Executable, Type, Recoverable, Around, Introduction, Scope and Singleton) are reached
     * through it. The last map records those paths. For example, Singleton is reached via Client,
     * and Scope via both Client and Singleton. This is how the client becomes a singleton bean
     * with HttpClientIntroductionAdvice as its introduction advice.
     */
    public $DdmSgmClient$InterceptedDefinitionClass$$AnnotationMetadata() {
        // ${sg2-ddm.sgm-base-url} is a property placeholder resolved from configuration. It is
        // stored as both id and value, so either attribute yields the same base URL.
        super((Map) AnnotationUtil.internMapOf("io.micronaut.http.client.annotation.Client", AnnotationUtil.internMapOf("id", "${sg2-ddm.sgm-base-url}", "value", "${sg2-ddm.sgm-base-url}")), (Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Executable", Collections.EMPTY_MAP, "io.micronaut.context.annotation.Type", AnnotationUtil.internMapOf("value", new AnnotationClassValue[]{loadHttpClientIntroductionAdvice()}), "io.micronaut.retry.annotation.Recoverable", Collections.EMPTY_MAP, "io.micronaut.aop.Around", Collections.EMPTY_MAP, "io.micronaut.aop.Introduction", Collections.EMPTY_MAP, "javax.inject.Scope", Collections.EMPTY_MAP, "javax.inject.Singleton", Collections.EMPTY_MAP), (Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Executable", Collections.EMPTY_MAP, "io.micronaut.context.annotation.Type", AnnotationUtil.internMapOf("value", new AnnotationClassValue[]{loadHttpClientIntroductionAdvice()}), "io.micronaut.retry.annotation.Recoverable", Collections.EMPTY_MAP, "io.micronaut.aop.Around", Collections.EMPTY_MAP, "io.micronaut.aop.Introduction", Collections.EMPTY_MAP, "javax.inject.Scope", Collections.EMPTY_MAP, "javax.inject.Singleton", Collections.EMPTY_MAP), (Map) AnnotationUtil.internMapOf("io.micronaut.http.client.annotation.Client", AnnotationUtil.internMapOf("id", "${sg2-ddm.sgm-base-url}", "value", "${sg2-ddm.sgm-base-url}")), (Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Executable", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client", "io.micronaut.aop.Introduction", "io.micronaut.retry.annotation.Recoverable", "io.micronaut.aop.Around"), "io.micronaut.context.annotation.Type", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client", "io.micronaut.retry.annotation.Recoverable"), "io.micronaut.aop.Around", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client", "io.micronaut.retry.annotation.Recoverable"), "io.micronaut.retry.annotation.Recoverable", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client"), "io.micronaut.aop.Introduction", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client"), "javax.inject.Scope", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client", "javax.inject.Singleton"), "javax.inject.Singleton", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client")));
    }

    /**
     * Supplies the Type value naming the interceptor that carries out the client's methods. The
     * catch falls back to a name-only class value when the class cannot be loaded.
     */
    static AnnotationClassValue loadHttpClientIntroductionAdvice() {
        try {
            return new AnnotationClassValue<>(HttpClientIntroductionAdvice.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.client.interceptor.HttpClientIntroductionAdvice");
        }
    }

    static AnnotationClassValue loadExecutable() {
        try {
            return new AnnotationClassValue<>(Executable.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.context.annotation.Executable");
        }
    }

    /**
     * Recoverable is registered as a type with no default values.
     */
    static AnnotationClassValue loadRecoverable() {
        try {
            return new AnnotationClassValue<>(Recoverable.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.retry.annotation.Recoverable");
        }
    }

    static AnnotationClassValue loadAround() {
        try {
            return new AnnotationClassValue<>(Around.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.aop.Around");
        }
    }

    /**
     * Introduction is registered with an empty interfaces array as its default.
     */
    static AnnotationClassValue loadIntroduction() {
        try {
            return new AnnotationClassValue<>(Introduction.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.aop.Introduction");
        }
    }

    static AnnotationClassValue loadClient() {
        try {
            return new AnnotationClassValue<>(Client.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.client.annotation.Client");
        }
    }

    /**
     * Default errorType for Client, read by the static initializer.
     */
    static AnnotationClassValue loadJsonError() {
        try {
            return new AnnotationClassValue<>(JsonError.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.hateoas.JsonError");
        }
    }

    /**
     * Default configuration type for Client, read by the static initializer.
     */
    static AnnotationClassValue loadHttpClientConfiguration() {
        try {
            return new AnnotationClassValue<>(HttpClientConfiguration.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.client.HttpClientConfiguration");
        }
    }
}
