/*
 * Supplies fixed annotation metadata for an element that carries the HTTP Error annotation,
 * together with Singleton and Deprecated, and the stereotypes Executable, HttpMethodMapping and
 * EntryPoint. The constructor gives DefaultAnnotationMetadata five prebuilt maps, and the
 * superclass answers annotation queries from them without reflection. The static block runs once,
 * at class initialization and before the first instance. It registers default attribute values for
 * four annotation types, so unset attributes still resolve. The load methods build the class
 * values for that registration and fall back to type names when loading a class fails.
 */
package com.sg2.commons.lib.api;

import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.Map;

/**
 * Holds no state of its own; all lookups go to the superclass, which uses the maps from the
 * constructor.
 */
class $SG2ControllerDefinition$$exec2$$AnnotationMetadata extends DefaultAnnotationMetadata {

    public $SG2ControllerDefinition$$exec2$$AnnotationMetadata() {
        // The superclass takes these maps positionally, so reordering them would misplace where an
        // annotation is found. Each annotation's member map is empty, so attribute values come
        // only from the defaults registered below. In the final map, each stereotype names the
        // annotations that carry it. For example, HttpMethodMapping names Error, so a query for
        // HttpMethodMapping reaches Error.
        super(
                // declared annotations
                (Map) AnnotationUtil.internMapOf(
                        
                        "io.micronaut.http.annotation.Error", Collections.EMPTY_MAP

                ),
                // declared stereotypes
                (Map) AnnotationUtil.internMapOf(
                        
                        "io.micronaut.context.annotation.Executable", Collections.EMPTY_MAP
                        ,
                        "io.micronaut.http.annotation.HttpMethodMapping", Collections.EMPTY_MAP
                        ,
                        "io.micronaut.core.annotation.EntryPoint", Collections.EMPTY_MAP

                ),
                // all stereotypes
                (Map) AnnotationUtil.internMapOf(
                        
                        "io.micronaut.context.annotation.Executable", Collections.EMPTY_MAP
                        ,
                        "javax.inject.Scope", Collections.EMPTY_MAP
                        ,
                        "io.micronaut.http.annotation.HttpMethodMapping", Collections.EMPTY_MAP
                        ,
                        "io.micronaut.core.annotation.EntryPoint", Collections.EMPTY_MAP

                ),
                // all annotations
                (Map) AnnotationUtil.internMapOf(
                        
                        "io.micronaut.http.annotation.Error", Collections.EMPTY_MAP
                        ,
                        "javax.inject.Singleton", Collections.EMPTY_MAP
                        ,
                        "java.lang.Deprecated", Collections.EMPTY_MAP

                ),
                // annotations by stereotype
                (Map) AnnotationUtil.internMapOf(
                        
                        "io.micronaut.context.annotation.Executable", AnnotationUtil.internListOf(
                        "io.micronaut.http.annotation.Error", "io.micronaut.http.annotation.HttpMethodMapping")
                        ,
                        "javax.inject.Scope", AnnotationUtil.internListOf(
                        "javax.inject.Singleton")
                        ,
                        "io.micronaut.core.annotation.EntryPoint", AnnotationUtil.internListOf(
                        "io.micronaut.http.annotation.Error", "io.micronaut.http.annotation.HttpMethodMapping")
                        ,
                        "io.micronaut.http.annotation.HttpMethodMapping", AnnotationUtil.internListOf(
                        "io.micronaut.http.annotation.Error")

                )
        );
    }
    static {
        // A guard skips any type whose defaults are already present, so this block never
        // overwrites a set registered earlier. Executable's processOnStartup defaults to false.
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.context.annotation.Executable")) {
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadExecutableClassValue(),                       
                    AnnotationUtil.internMapOf("processOnStartup", false));
        }
        // When an HttpMethodMapping sets no value, it reads as "/".
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.HttpMethodMapping")) {
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadHttpMethodMappingClassValue(),                       
                    AnnotationUtil.internMapOf("value", "/"));
        }
        // EntryPoint gets no attribute defaults, so only its type is registered, behind the same
        // defaults-registered check.
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.core.annotation.EntryPoint")) {
            DefaultAnnotationMetadata.registerAnnotationType(loadEntryPointClassValue());
        }
        // An Error with no explicit settings yields status INTERNAL_SERVER_ERROR, Throwable for
        // both exception and value, and global false. loadThrowableClassValue runs once for each
        // of the two attributes.
        if (!DefaultAnnotationMetadata.areAnnotationDefaultsRegistered("io.micronaut.http.annotation.Error")) {
            DefaultAnnotationMetadata.registerAnnotationDefaults(loadErrorClassValue(),                       
                    AnnotationUtil.internMapOf("status", "INTERNAL_SERVER_ERROR", "exception", loadThrowableClassValue(), "value", loadThrowableClassValue(), "global", false));
        }
    }

    /**
     * The class literal can throw, for example NoClassDefFoundError if the class is missing at run
     * time. Catching Throwable sends that case to the name-only return, so class initialization is
     * not aborted.
     */
    @SuppressWarnings("unchecked")
    static AnnotationClassValue loadExecutableClassValue() {
        try {
            return new AnnotationClassValue(io.micronaut.context.annotation.Executable.class);
        } catch (Throwable e) {
            // ignore
        }
        // A value built from the name alone keeps the metadata usable without the class loaded.
        return new AnnotationClassValue("io.micronaut.context.annotation.Executable");
    }

    /**
     * Uses the same class-or-name fallback, here for HttpMethodMapping.
     */
    @SuppressWarnings("unchecked")
    static AnnotationClassValue loadHttpMethodMappingClassValue() {
        try {
            return new AnnotationClassValue(io.micronaut.http.annotation.HttpMethodMapping.class);
        } catch (Throwable e) {
            // ignore
        }
        return new AnnotationClassValue("io.micronaut.http.annotation.HttpMethodMapping");
    }

    /**
     * Uses the same class-or-name fallback for EntryPoint; the value is passed to
     * registerAnnotationType.
     */
    @SuppressWarnings("unchecked")
    static AnnotationClassValue loadEntryPointClassValue() {
        try {
            return new AnnotationClassValue(io.micronaut.core.annotation.EntryPoint.class);
        } catch (Throwable e) {
            // ignore
        }
        return new AnnotationClassValue("io.micronaut.core.annotation.EntryPoint");
    }

    /**
     * Uses the same class-or-name fallback for Error.
     */
    @SuppressWarnings("unchecked")
    static AnnotationClassValue loadErrorClassValue() {
        try {
            return new AnnotationClassValue(io.micronaut.http.annotation.Error.class);
        } catch (Throwable e) {
            // ignore
        }
        return new AnnotationClassValue("io.micronaut.http.annotation.Error");
    }

    /**
     * Builds the Throwable class value that fills Error's exception and value defaults, keeping
     * the same fallback shape as the other loaders.
     */
    @SuppressWarnings("unchecked")
    static AnnotationClassValue loadThrowableClassValue() {
        try {
            return new AnnotationClassValue(java.lang.Throwable.class);
        } catch (Throwable e) {
            // ignore
        }
        return new AnnotationClassValue("java.lang.Throwable");
    }

}
