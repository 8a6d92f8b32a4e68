/*
 * Describes, in Micronaut's annotation metadata form, the annotations on the POST method of the
 * DdmSgmClient HTTP client, which targets /sgm/bar/rest/{bar_id} on the configured sgm base URL.
 * The static initializer registers default attribute values for every annotation type it lists, so
 * a lookup of an attribute left unset still returns a value. The constructor then gives
 * DefaultAnnotationMetadata five maps: the method's direct annotations, the stereotypes reached
 * through them and how they connect. The load helpers supply the class references both steps need,
 * and fall back to a class name when a class cannot be loaded.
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

/**
 * Annotation metadata for the client's POST method.
 */
class $DdmSgmClient$InterceptedDefinition$$exec1$$AnnotationMetadata extends DefaultAnnotationMetadata {


    static {
        // Each guard skips the registration when the same annotation type is already registered.
        // The defaults live in a static registry shared with the class-level metadata class, which
        // registers several of these same types.
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.context.annotation.Executable")) {
            // Executable gets a default of processOnStartup false, so a lookup of that attribute
            // on this method yields false unless it is set explicitly.
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadExecutable(), AnnotationUtil.internMapOf("processOnStartup", false));
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.core.bind.annotation.Bindable")) {
            // Bindable, Recoverable, EntryPoint, Body and PathVariable are registered only as
            // known annotation types, with no default values attached.
            DefaultAnnotationMetadata.registerAnnotationType(loadBindable());
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.retry.annotation.Recoverable")) {
            DefaultAnnotationMetadata.registerAnnotationType(loadRecoverable());
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.aop.Around")) {
            // These Around defaults apply to this method because the method reaches Around through
            // Client and Recoverable, as the constructor's last map records.
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadAround(), AnnotationUtil.internMapOf("proxyTarget", false, "hotswap", false, "lazy", false));
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.HttpMethodMapping")) {
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadHttpMethodMapping(), AnnotationUtil.internMapOf("value", "/"));
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.core.annotation.EntryPoint")) {
            DefaultAnnotationMetadata.registerAnnotationType(loadEntryPoint());
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.client.annotation.Client")) {
            // Client defaults errorType to JsonError and configuration to HttpClientConfiguration.
            // Both come from the loaders below, so a class that cannot be loaded does not make the
            // initializer fail.
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadClient(), AnnotationUtil.internMapOf("errorType", loadJsonError(), "configuration", loadHttpClientConfiguration()));
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.Post")) {
            // The constructor sets only value on Post, so uri, produces, consumes, processes and
            // single fall back to these defaults ("/", empty arrays and false).
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadPost(), AnnotationUtil.internMapOf("uri", "/", "produces", new Object[]{}, "single", false, "value", "/", "consumes", new Object[]{}, "processes", new Object[]{}));
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.aop.Introduction")) {
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadIntroduction(), AnnotationUtil.internMapOf("interfaces", new Object[]{}));
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.Body")) {
            DefaultAnnotationMetadata.registerAnnotationType(loadBody());
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.UriMapping")) {
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadUriMapping(), AnnotationUtil.internMapOf("value", "/"));
        }
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.PathVariable")) {
            DefaultAnnotationMetadata.registerAnnotationType(loadPathVariable());
        }
    }

    /**
     * The five maps are, in order: the annotations declared directly on the method, the
     * stereotypes declared on it, every stereotype including those coming from the client class,
     * every annotation including those from the class, and, for each stereotype, the annotations
     * through which it is reached. Post is the only direct annotation. Client, with its base URL
     * placeholder, appears only in the fourth map because it comes from the class. For example,
     * Around is listed under both Client and Recoverable, so asking whether the method carries
     * Around answers yes.
     */
    public $DdmSgmClient$InterceptedDefinition$$exec1$$AnnotationMetadata() {
        // The path /sgm/bar/rest/{bar_id} is stored under Post, UriMapping and HttpMethodMapping
        // alike, so a lookup by any of the three finds the same value. {bar_id} is a URI template
        // variable that is expanded when a request is built.
        super((Map) AnnotationUtil.internMapOf("io.micronaut.http.annotation.Post", AnnotationUtil.internMapOf("value", "/sgm/bar/rest/{bar_id}")), (Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Executable", Collections.EMPTY_MAP, "io.micronaut.http.annotation.UriMapping", AnnotationUtil.internMapOf("value", "/sgm/bar/rest/{bar_id}"), "io.micronaut.http.annotation.HttpMethodMapping", AnnotationUtil.internMapOf("value", "/sgm/bar/rest/{bar_id}"), "io.micronaut.core.annotation.EntryPoint", Collections.EMPTY_MAP), (Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Executable", Collections.EMPTY_MAP, "io.micronaut.context.annotation.Type", AnnotationUtil.internMapOf("value", new AnnotationClassValue[]{loadHttpClientIntroductionAdvice()}), "io.micronaut.retry.annotation.Recoverable", Collections.EMPTY_MAP, "io.micronaut.aop.Around", Collections.EMPTY_MAP, "io.micronaut.aop.Introduction", Collections.EMPTY_MAP, "io.micronaut.http.annotation.HttpMethodMapping", AnnotationUtil.internMapOf("value", "/sgm/bar/rest/{bar_id}"), "io.micronaut.core.annotation.EntryPoint", Collections.EMPTY_MAP, "io.micronaut.http.annotation.UriMapping", AnnotationUtil.internMapOf("value", "/sgm/bar/rest/{bar_id}"), "javax.inject.Scope", Collections.EMPTY_MAP, "javax.inject.Singleton", Collections.EMPTY_MAP), (Map) AnnotationUtil.internMapOf("io.micronaut.http.annotation.Post", AnnotationUtil.internMapOf("value", "/sgm/bar/rest/{bar_id}"), "io.micronaut.http.client.annotation.Client", AnnotationUtil.internMapOf("id", "${sg2-ddm.sgm-base-url}", "value", "${sg2-ddm.sgm-base-url}")), (Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Executable", AnnotationUtil.internListOf("io.micronaut.http.annotation.Post", "io.micronaut.http.annotation.HttpMethodMapping", "io.micronaut.http.client.annotation.Client", "io.micronaut.aop.Introduction", "io.micronaut.retry.annotation.Recoverable", "io.micronaut.aop.Around"), "io.micronaut.context.annotation.Type", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client", "io.micronaut.retry.annotation.Recoverable"), "io.micronaut.aop.Around", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client", "io.micronaut.retry.annotation.Recoverable"), "io.micronaut.retry.annotation.Recoverable", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client"), "io.micronaut.aop.Introduction", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client"), "io.micronaut.core.annotation.EntryPoint", AnnotationUtil.internListOf("io.micronaut.http.annotation.Post", "io.micronaut.http.annotation.HttpMethodMapping"), "io.micronaut.http.annotation.HttpMethodMapping", AnnotationUtil.internListOf("io.micronaut.http.annotation.Post"), "javax.inject.Scope", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client", "javax.inject.Singleton"), "io.micronaut.http.annotation.UriMapping", AnnotationUtil.internListOf("io.micronaut.http.annotation.Post"), "javax.inject.Singleton", AnnotationUtil.internListOf("io.micronaut.http.client.annotation.Client")));
    }

    /**
     * Each loader wraps the class literal in an AnnotationClassValue. If the class cannot be
     * loaded, catching Throwable (which covers NoClassDefFoundError) gives a value that holds only
     * the fully qualified name, so building the metadata still succeeds.
     */
    static AnnotationClassValue loadHttpClientIntroductionAdvice() {
        try {
            return new AnnotationClassValue<>(HttpClientIntroductionAdvice.class);
        } catch (Throwable e) {
            // The name-only fallback must spell the same fully qualified name as the class literal
            // above so that both forms identify one type.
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
     * Used only to register Bindable as a known type in the static initializer.
     */
    static AnnotationClassValue loadBindable() {
        try {
            return new AnnotationClassValue<>(Bindable.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.core.bind.annotation.Bindable");
        }
    }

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

    static AnnotationClassValue loadHttpMethodMapping() {
        try {
            return new AnnotationClassValue<>(HttpMethodMapping.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.annotation.HttpMethodMapping");
        }
    }

    static AnnotationClassValue loadEntryPoint() {
        try {
            return new AnnotationClassValue<>(EntryPoint.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.core.annotation.EntryPoint");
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
     * JsonError becomes the default errorType of Client in the static initializer.
     */
    static AnnotationClassValue loadJsonError() {
        try {
            return new AnnotationClassValue<>(JsonError.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.hateoas.JsonError");
        }
    }

    /**
     * HttpClientConfiguration becomes the default configuration of Client in the static
     * initializer.
     */
    static AnnotationClassValue loadHttpClientConfiguration() {
        try {
            return new AnnotationClassValue<>(HttpClientConfiguration.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.client.HttpClientConfiguration");
        }
    }

    static AnnotationClassValue loadPost() {
        try {
            return new AnnotationClassValue<>(Post.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.annotation.Post");
        }
    }

    static AnnotationClassValue loadIntroduction() {
        try {
            return new AnnotationClassValue<>(Introduction.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.aop.Introduction");
        }
    }

    /**
     * Used only to register Body as a known type, with no defaults.
     */
    static AnnotationClassValue loadBody() {
        try {
            return new AnnotationClassValue<>(Body.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.annotation.Body");
        }
    }

    static AnnotationClassValue loadUriMapping() {
        try {
            return new AnnotationClassValue<>(UriMapping.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.annotation.UriMapping");
        }
    }

    /**
     * Used only to register PathVariable as a known type, with no defaults attached.
     */
    static AnnotationClassValue loadPathVariable() {
        try {
            return new AnnotationClassValue<>(PathVariable.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.http.annotation.PathVariable");
        }
    }
}
