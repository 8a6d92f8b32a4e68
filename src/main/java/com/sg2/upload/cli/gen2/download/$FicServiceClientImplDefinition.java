package com.sg2.upload.cli.gen2.download;

import io.micronaut.context.DefaultBeanContext;
import io.micronaut.core.annotation.AnnotationMetadata;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

@io.micronaut.core.annotation.Generated
class $FicServiceClientImplDefinition extends io.micronaut.context.AbstractBeanDefinition<com.sg2.upload.cli.gen2.download.FicServiceClientImpl> implements io.micronaut.inject.BeanFactory {

	protected $FicServiceClientImplDefinition(Class<com.sg2.upload.cli.gen2.download.FicServiceClientImpl> type, AnnotationMetadata annotationMetadata, boolean isAbstract, io.micronaut.core.type.Argument[] constructorArgs) {
		super(type, annotationMetadata, isAbstract, constructorArgs);
	}

	public $FicServiceClientImplDefinition() {
    	this(com.sg2.upload.cli.gen2.download.FicServiceClientImpl.class, new io.micronaut.inject.annotation.DefaultAnnotationMetadata((Map) io.micronaut.core.annotation.AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, null, (Map) io.micronaut.core.annotation.AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP), null, false), false, new io.micronaut.core.type.Argument[]{
io.micronaut.core.type.Argument.of(com.sg2.upload.cli.account.AccountManager.class, "accountManager", null, null),
io.micronaut.core.type.Argument.of(com.sg2.upload.cli.gen2.security.TokenProvider.class, "tokenProvider", null, null),
	});
}

	@Override
  public Object build(io.micronaut.context.BeanResolutionContext context, io.micronaut.context.BeanContext beanContext, io.micronaut.inject.BeanDefinition definition) {
    com.sg2.upload.cli.gen2.download.FicServiceClientImpl $bean = new com.sg2.upload.cli.gen2.download.FicServiceClientImpl((com.sg2.upload.cli.account.AccountManager) getBeanForConstructorArgument(context, beanContext, 0), (com.sg2.upload.cli.gen2.security.TokenProvider) getBeanForConstructorArgument(context, beanContext, 1));
    return injectBean(context, beanContext, $bean);
  }

	@Override
  protected Object injectBean(io.micronaut.context.BeanResolutionContext context, io.micronaut.context.BeanContext beanContext, Object bean) {
		com.sg2.upload.cli.gen2.download.FicServiceClientImpl $instance = (com.sg2.upload.cli.gen2.download.FicServiceClientImpl) bean;
		Object $exposedBean = null;

		return super.injectBean(context, (DefaultBeanContext) beanContext, bean);
  }

  @Override
  protected AnnotationMetadata resolveAnnotationMetadata() {
      return $FicServiceClientImplDefinitionClass.$ANNOTATION_METADATA;
  }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public boolean isIterable() {
        return false;
    }

    @Override
    public boolean isPrimary() {
        return false;
    }

	@Override
	public boolean isProvided() {
		return false;
	}

	@Override
	public Optional getScope() {
		return Optional.empty();
	}

    @Override
    public Map getTypeArgumentsMap() {
        return io.micronaut.core.util.CollectionUtils.mapOf(
                "com.sg2.upload.cli.gen2.download.FicServiceClient", null);
    }
}
