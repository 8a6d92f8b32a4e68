package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.security.IsAuthenticatedInterceptor;

import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.reflect.ReflectionUtils;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.annotation.AnnotationMetadataHierarchy;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;

/**
* @generated
* @description Internal implementation detail of SubCommand_Upload.
*/
@Generated
@SuppressWarnings("all")
class $SubCommand_UploadDefinition$$exec1 extends io.micronaut.context.AbstractExecutableMethod {

	private final boolean $interceptable;
	public static final AnnotationMetadata $ANNOTATION_METADATA = new AnnotationMetadataHierarchy($SubCommand_UploadDefinitionClass.$ANNOTATION_METADATA,new io.micronaut.inject.annotation.DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("com.sg2.upload.cli.security.IsAuthenticated", java.util.Collections.EMPTY_MAP, "io.micronaut.aop.InterceptorBindingDefinitions", AnnotationUtil.internMapOf("value", new AnnotationValue<?>[] {new AnnotationValue<>("io.micronaut.aop.InterceptorBinding", (java.util.Map)AnnotationUtil.internMapOf("interceptorType", new AnnotationClassValue[] {$micronaut_load_class_value_0()}, "value", new AnnotationClassValue[] {$micronaut_load_class_value_1()}, "kind", "AROUND"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding"))})), (java.util.Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.Type", AnnotationUtil.internMapOf("value", new AnnotationClassValue<?>[] {$micronaut_load_class_value_0()}), "io.micronaut.aop.Around", java.util.Collections.EMPTY_MAP), (java.util.Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.Type", AnnotationUtil.internMapOf("value", new AnnotationClassValue<?>[] {$micronaut_load_class_value_0()}), "io.micronaut.aop.Around", java.util.Collections.EMPTY_MAP), (java.util.Map)AnnotationUtil.internMapOf("com.sg2.upload.cli.security.IsAuthenticated", java.util.Collections.EMPTY_MAP, "io.micronaut.aop.InterceptorBindingDefinitions", AnnotationUtil.internMapOf("value", new AnnotationValue<?>[] {new AnnotationValue<>("io.micronaut.aop.InterceptorBinding", (java.util.Map)AnnotationUtil.internMapOf("interceptorType", new AnnotationClassValue[] {$micronaut_load_class_value_0()}, "value", new AnnotationClassValue[] {$micronaut_load_class_value_1()}, "kind", "AROUND"), AnnotationMetadataSupport.getDefaultValues("io.micronaut.aop.InterceptorBinding"))})), (java.util.Map)AnnotationUtil.internMapOf("io.micronaut.context.annotation.Type", AnnotationUtil.internListOf("com.sg2.upload.cli.security.IsAuthenticated"), "io.micronaut.aop.Around", AnnotationUtil.internListOf("com.sg2.upload.cli.security.IsAuthenticated")), false));
	static AnnotationClassValue $micronaut_load_class_value_0() {
		try {
			return new AnnotationClassValue<>(IsAuthenticatedInterceptor.class);
		} catch (Throwable e) {
			return new AnnotationClassValue<>("com.sg2.upload.cli.security.IsAuthenticatedInterceptor");
		}
	}
	static AnnotationClassValue $micronaut_load_class_value_1() {
		try {
			return new AnnotationClassValue<>(IsAuthenticated.class);
		} catch (Throwable e) {
			return new AnnotationClassValue<>("com.sg2.upload.cli.security.IsAuthenticated");
		}
	}

	@Override
	protected AnnotationMetadata resolveAnnotationMetadata() {
		return $ANNOTATION_METADATA;
	}

	public $SubCommand_UploadDefinition$$exec1() {
		this(false);
	}

	public $SubCommand_UploadDefinition$$exec1(boolean $interceptable) {
		super(SubCommand_Upload.class, "call", Argument.of(Integer.class, "java.lang.Integer", null, null));
		this.$interceptable = $interceptable;
	}

	@Override
	public final boolean isAbstract() {
		return false;
	}

	@Override
	public final boolean isSuspend() {
		return false;
	}

	@Override
	public Object invokeInternal(Object $instance, Object[] $args) {
		// on the proxy, call the original method so the interceptors are not run twice
		if ($interceptable && $instance instanceof $SubCommand_UploadDefinition$Intercepted) {
			return (($SubCommand_UploadDefinition$Intercepted) $instance).$$access$$call();
		}
		return (java.lang.Integer) ((com.sg2.upload.cli.commands.SubCommand_Upload) $instance).call();
	}

	@Override
	public final java.lang.reflect.Method resolveTargetMethod() {
		return ReflectionUtils.getRequiredMethod(SubCommand_Upload.class, "call", ReflectionUtils.EMPTY_CLASS_ARRAY);
	}

}
