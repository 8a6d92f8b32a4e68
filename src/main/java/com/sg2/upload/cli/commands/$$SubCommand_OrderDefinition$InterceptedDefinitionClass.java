package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.security.IsAuthenticated;

import io.micronaut.aop.Around;
import io.micronaut.context.AbstractBeanDefinitionReference;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.AdvisedBeanType;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.Map;

import picocli.CommandLine;

/**
 * Bean definition reference for the intercepted 'com.sg2.upload.cli.commands.SubCommand_Order' bean.
 */
@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public final class $$SubCommand_OrderDefinition$InterceptedDefinitionClass extends AbstractBeanDefinitionReference implements AdvisedBeanType {
    public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("picocli.CommandLine$Command",
            AnnotationUtil.internMapOf("name", "order", "aliases", new String[]{"o"}, "description",
            new String[]{"Manage patient orders"})), null, null,
            (Map) AnnotationUtil.internMapOf("picocli.CommandLine$Command",
            AnnotationUtil.internMapOf("name", "order", "aliases", new String[]{"o"}, "description",
            new String[]{"Manage patient orders"}), "java.lang.FunctionalInterface", Collections.EMPTY_MAP), null,
            false);

    static {
        DefaultAnnotationMetadata.registerAnnotationType($micronaut_load_class_value_0());
        DefaultAnnotationMetadata.registerAnnotationType($micronaut_load_class_value_1());
        DefaultAnnotationMetadata.registerAnnotationDefaults($micronaut_load_class_value_2(),
                AnnotationUtil.internMapOf("proxyTarget", Boolean.valueOf(false), "hotswap", Boolean.valueOf(false),
                "lazy", Boolean.valueOf(false)));
    }

    static AnnotationClassValue $micronaut_load_class_value_0() {
        try {
            return new AnnotationClassValue<>(CommandLine.Command.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("picocli.CommandLine$Command");
        }
    }

    static AnnotationClassValue $micronaut_load_class_value_1() {
        try {
            return new AnnotationClassValue<>(IsAuthenticated.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("com.sg2.upload.cli.security.IsAuthenticated");
        }
    }

    static AnnotationClassValue $micronaut_load_class_value_2() {
        try {
            return new AnnotationClassValue<>(Around.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("io.micronaut.aop.Around");
        }
    }

    /**
     * Instantiates the bean definition reference.
     */
    public $$SubCommand_OrderDefinition$InterceptedDefinitionClass() {
        super(
            "com.sg2.upload.cli.commands.$SubCommand_OrderDefinition$Intercepted",
            "com.sg2.upload.cli.commands.$$SubCommand_OrderDefinition$InterceptedDefinition"
        );
    }

    /**
     * @return The bean definition that this reference represents
     */
    public BeanDefinition load() {
        return new $$SubCommand_OrderDefinition$InterceptedDefinition();
    }

    /**
     * @return The actual bean definition type
     */
    @SuppressWarnings("unchecked")
    public Class getBeanDefinitionType() {
        return $$SubCommand_OrderDefinition$InterceptedDefinition.class;
    }

    /**
     * @return The actual bean type
     */
    @SuppressWarnings("unchecked")
    public Class getBeanType() {
        return $SubCommand_OrderDefinition$Intercepted.class;
    }

    /**
     * @return The intercepted type
     */
    @SuppressWarnings("unchecked")
    public Class getInterceptedType() {
        return SubCommand_Order.class;
    }

    /**
     * @return The annotation metadata of the bean
     */
    public AnnotationMetadata getAnnotationMetadata() {
        return $ANNOTATION_METADATA;
    }

    /**
     * @return Whether the bean is a singleton
     */
    public boolean isSingleton() {
        return false;
    }

    /**
     * @return Is configuration properties
     */
    public boolean isConfigurationProperties() {
        return false;
    }
}
