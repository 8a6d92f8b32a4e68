package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.security.IsAuthenticated;

import io.micronaut.aop.Around;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import picocli.CommandLine;

/**
* @generated
* @description Internal implementation detail of SubCommand_Upload.
*/
@Generated(
	service = "io.micronaut.inject.BeanDefinitionReference"
)
@SuppressWarnings("all")
public final class $SubCommand_UploadDefinitionClass extends io.micronaut.context.AbstractBeanDefinitionReference {


	public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata((java.util.Map)AnnotationUtil.internMapOf("picocli.CommandLine$Command", AnnotationUtil.internMapOf("name", "upload", "aliases", new java.lang.String[] {"up", "u"}, "description", new java.lang.String[] {"Uploads the last created batch analysis request (run)"})), null, null, (java.util.Map)AnnotationUtil.internMapOf("picocli.CommandLine$Command", AnnotationUtil.internMapOf("name", "upload", "aliases", new java.lang.String[] {"up", "u"}, "description", new java.lang.String[] {"Uploads the last created batch analysis request (run)"}), "java.lang.FunctionalInterface", java.util.Collections.EMPTY_MAP), null, false);

	static {
		DefaultAnnotationMetadata.registerAnnotationType($micronaut_load_class_value_0());
		DefaultAnnotationMetadata.registerAnnotationType($micronaut_load_class_value_1());
		DefaultAnnotationMetadata.registerAnnotationDefaults($micronaut_load_class_value_2(), AnnotationUtil.internMapOf("proxyTarget", Boolean.valueOf(false), "hotswap", Boolean.valueOf(false), "lazy", Boolean.valueOf(false)));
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

	public $SubCommand_UploadDefinitionClass() {
		super("com.sg2.upload.cli.commands.SubCommand_Upload", "com.sg2.upload.cli.commands.$SubCommand_UploadDefinition");
	}

	@Override
	public BeanDefinition load() {
		return new $SubCommand_UploadDefinition();
	}

	@Override
	public Class getBeanDefinitionType() {
		return $SubCommand_UploadDefinition.class;
	}

	@Override
	public Class getBeanType() {
		return SubCommand_Upload.class;
	}

	@Override
	public AnnotationMetadata getAnnotationMetadata() {
		return $ANNOTATION_METADATA;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public boolean isConfigurationProperties() {
		return false;
	}

}
