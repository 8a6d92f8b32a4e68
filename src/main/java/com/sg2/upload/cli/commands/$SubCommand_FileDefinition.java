package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.gen2.download.FicServiceClient;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.security.TokenProvider;
import com.sg2.upload.cli.gen2.services.AnalysisMgmtService;
import com.sg2.upload.cli.gen2.services.FilteredFilesHelper;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.GenomicDataService;
import com.sg2.upload.cli.gen2.services.InterpretationService;
import com.sg2.upload.cli.gen2.services.OrderService;
import com.sg2.upload.cli.gen2.upload.FileUploadServiceClient;
import com.sg2.upload.cli.services.BarApiFileServices;
import com.sg2.upload.cli.services.ClientLocalDataServices;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.Compression;
import com.sg2.upload.cli.tools.Console;

import io.micronaut.context.AbstractBeanDefinition;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.core.util.CollectionUtils;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

@Generated
class $SubCommand_FileDefinition extends AbstractBeanDefinition<SubCommand_File> implements BeanFactory {
  protected $SubCommand_FileDefinition(Class $type, AnnotationMetadata $annotationMetadata,
      boolean $isSingleton, Argument[] $requiredComponents) {
    super($type, $annotationMetadata, $isSingleton, $requiredComponents);
    super.addInjectionPoint(SubCommand_File.class, ClientLogger.class, "console", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, BarApiFileServices.class, "barFileService", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, FicServiceClient.class, "ficServiceClient", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, FilteredFilesHelper.class, "filteredFilesHelper", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, ClientLocalDataServices.class, "clientLocalDataServices", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, Compression.class, "compression", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, OrderService.class, "orderService", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, TokenProvider.class, "tokenProvider", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, FeatureToggleService.class, "toggleService", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, GenomicDataService.class, "genomicDataService", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, InterpretationService.class, "interpretationService", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, Gen2PatientService.class, "gen2PatientService", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, FileUploadServiceClient.class, "fileUploadServiceClient", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, AnalysisMgmtService.class, "analysisMgmtService", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,null,(Map) AnnotationUtil.internMapOf("javax.inject.Inject", Collections.EMPTY_MAP),null,false), null, false);
    super.addInjectionPoint(SubCommand_File.class, boolean.class, "detectBamCompression", new DefaultAnnotationMetadata((Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Value", AnnotationUtil.internMapOf("value", "${detectBamCompression:true}")),(Map) AnnotationUtil.internMapOf("javax.inject.Qualifier", Collections.EMPTY_MAP),(Map) AnnotationUtil.internMapOf("javax.inject.Qualifier", Collections.EMPTY_MAP),(Map) AnnotationUtil.internMapOf("io.micronaut.context.annotation.Value", AnnotationUtil.internMapOf("value", "${detectBamCompression:true}")),(Map) AnnotationUtil.internMapOf("javax.inject.Qualifier", AnnotationUtil.internListOf("io.micronaut.context.annotation.Value")),true), null, false);
  }

  public $SubCommand_FileDefinition() {
    this(SubCommand_File.class, null, false, new Argument[]{
      Argument.of(Console.class, "console", null, null)
    });
  }

  @Override
  public Object build(BeanResolutionContext $resolutionContext, BeanContext $context,
      BeanDefinition $beanDefinition) {
    return (SubCommand_File) injectBean($resolutionContext, $context, new SubCommand_File((Console) super.getBeanForConstructorArgument($resolutionContext, $context, 0)));
  }

  protected Object injectBean(BeanResolutionContext $resolutionContext, BeanContext $context,
      Object $bean) {
    SubCommand_File $instance = (SubCommand_File) $bean;
    Object $creatingContext = null;
    $instance.console = (ClientLogger) super.getBeanForField( $resolutionContext, $context, 0);
    $instance.barFileService = (BarApiFileServices) super.getBeanForField( $resolutionContext, $context, 1);
    $instance.ficServiceClient = (FicServiceClient) super.getBeanForField( $resolutionContext, $context, 2);
    $instance.filteredFilesHelper = (FilteredFilesHelper) super.getBeanForField( $resolutionContext, $context, 3);
    $instance.clientLocalDataServices = (ClientLocalDataServices) super.getBeanForField( $resolutionContext, $context, 4);
    $instance.compression = (Compression) super.getBeanForField( $resolutionContext, $context, 5);
    $instance.orderService = (OrderService) super.getBeanForField( $resolutionContext, $context, 6);
    $instance.tokenProvider = (TokenProvider) super.getBeanForField( $resolutionContext, $context, 7);
    $instance.toggleService = (FeatureToggleService) super.getBeanForField( $resolutionContext, $context, 8);
    $instance.genomicDataService = (GenomicDataService) super.getBeanForField( $resolutionContext, $context, 9);
    $instance.interpretationService = (InterpretationService) super.getBeanForField( $resolutionContext, $context, 10);
    $instance.gen2PatientService = (Gen2PatientService) super.getBeanForField( $resolutionContext, $context, 11);
    $instance.fileUploadServiceClient = (FileUploadServiceClient) super.getBeanForField( $resolutionContext, $context, 12);
    $instance.analysisMgmtService = (AnalysisMgmtService) super.getBeanForField( $resolutionContext, $context, 13);
    $instance.detectBamCompression = (Boolean) super.getValueForField( $resolutionContext, $context, 14);
    return super.injectBean($resolutionContext, (DefaultBeanContext) $context, $bean);
  }

  protected AnnotationMetadata resolveAnnotationMetadata() {
    return $SubCommand_FileDefinitionClass.$ANNOTATION_METADATA;
  }

  public boolean isSingleton() {
    return false;
  }

  public boolean isIterable() {
    return false;
  }

  public boolean isPrimary() {
    return false;
  }

  public boolean isProvided() {
    return false;
  }

  public Optional getScope() {
    return Optional.empty();
  }

  public Map getTypeArgumentsMap() {
    return CollectionUtils.mapOf("java.util.concurrent.Callable", new Argument[]{
      Argument.of( Integer.class, "V")
    });
  }
}
