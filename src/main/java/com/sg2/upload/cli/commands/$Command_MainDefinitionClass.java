package com.sg2.upload.cli.commands;

import io.micronaut.context.AbstractBeanDefinitionReference;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.Map;

import picocli.CommandLine;

@Generated(
   service = "io.micronaut.inject.BeanDefinitionReference"
)
public final class $Command_MainDefinitionClass extends AbstractBeanDefinitionReference {
   public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      (Map)AnnotationUtil.internMapOf(
         "picocli.CommandLine$Command",
         AnnotationUtil.internMapOf(
            "name",
            "Example Labs CLI",
            "resourceBundle",
            "i18n.SG_cli",
            "mixinStandardHelpOptions",
            true,
            "version",
            new String[]{"1"},
            "header",
            new String[]{"@|green Example Labs - CLI |@"},
            "subcommands",
            new AnnotationClassValue[]{
               subCommandLoginClass(),
               iamLoginCommandClass(),
               iamLogoutCommandClass(),
               subCommandLogoutClass(),
               subCommandAdegenClass(),
               subCommandNewClass(),
               subCommandUploadClass(),
               subCommandManageClass(),
               subCommandStatusClass(),
               subCommandFileClass(),
               subCommandTestsClass(),
               subCommandVersionClass(),
               subCommandPatientClass(),
               subCommandPipelineClass(),
               subCommandSampleClass(),
               subCommandUserClass(),
               subCommandDaemonClass(),
               subCommandOrderClass()
            }
         )
      ),
      null,
      null,
      (Map)AnnotationUtil.internMapOf(
         "picocli.CommandLine$Command",
         AnnotationUtil.internMapOf(
            "name",
            "Example Labs CLI",
            "resourceBundle",
            "i18n.SG_cli",
            "mixinStandardHelpOptions",
            true,
            "version",
            new String[]{"1"},
            "header",
            new String[]{"@|green Example Labs - CLI |@"},
            "subcommands",
            new AnnotationClassValue[]{
               subCommandLoginClass(),
               iamLoginCommandClass(),
               iamLogoutCommandClass(),
               subCommandLogoutClass(),
               subCommandAdegenClass(),
               subCommandNewClass(),
               subCommandUploadClass(),
               subCommandManageClass(),
               subCommandStatusClass(),
               subCommandFileClass(),
               subCommandTestsClass(),
               subCommandVersionClass(),
               subCommandPatientClass(),
               subCommandPipelineClass(),
               subCommandSampleClass(),
               subCommandUserClass(),
               subCommandDaemonClass(),
               subCommandOrderClass()
            }
         ),
         "java.lang.FunctionalInterface",
         Collections.EMPTY_MAP
      ),
      null,
      false
   );

   static {
      DefaultAnnotationMetadata.registerAnnotationType(commandClass());
   }

   static AnnotationClassValue subCommandLoginClass() {
      try {
         return new AnnotationClassValue(SubCommand_Login.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Login");
      }
   }

   static AnnotationClassValue iamLoginCommandClass() {
      try {
         return new AnnotationClassValue(IAMLoginCommand.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.IAMLoginCommand");
      }
   }

   static AnnotationClassValue iamLogoutCommandClass() {
      try {
         return new AnnotationClassValue(IAMLogoutCommand.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.IAMLogoutCommand");
      }
   }

   static AnnotationClassValue subCommandLogoutClass() {
      try {
         return new AnnotationClassValue(SubCommand_Logout.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Logout");
      }
   }

   static AnnotationClassValue subCommandAdegenClass() {
      try {
         return new AnnotationClassValue(SubCommand_Adegen.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Adegen");
      }
   }

   static AnnotationClassValue subCommandNewClass() {
      try {
         return new AnnotationClassValue(SubCommand_New.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_New");
      }
   }

   static AnnotationClassValue subCommandUploadClass() {
      try {
         return new AnnotationClassValue(SubCommand_Upload.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Upload");
      }
   }

   static AnnotationClassValue subCommandManageClass() {
      try {
         return new AnnotationClassValue(SubCommand_Manage.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Manage");
      }
   }

   static AnnotationClassValue subCommandStatusClass() {
      try {
         return new AnnotationClassValue(SubCommand_Status.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Status");
      }
   }

   static AnnotationClassValue subCommandFileClass() {
      try {
         return new AnnotationClassValue(SubCommand_File.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_File");
      }
   }

   static AnnotationClassValue subCommandTestsClass() {
      try {
         return new AnnotationClassValue(SubCommand_Tests.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Tests");
      }
   }

   static AnnotationClassValue subCommandVersionClass() {
      try {
         return new AnnotationClassValue(SubCommand_Version.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Version");
      }
   }

   static AnnotationClassValue subCommandPatientClass() {
      try {
         return new AnnotationClassValue(SubCommand_Patient.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Patient");
      }
   }

   static AnnotationClassValue subCommandPipelineClass() {
      try {
         return new AnnotationClassValue(SubCommand_Pipeline.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Pipeline");
      }
   }

   static AnnotationClassValue subCommandSampleClass() {
      try {
         return new AnnotationClassValue(SubCommand_Sample.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Sample");
      }
   }

   static AnnotationClassValue subCommandUserClass() {
      try {
         return new AnnotationClassValue(SubCommand_User.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_User");
      }
   }

   static AnnotationClassValue subCommandDaemonClass() {
      try {
         return new AnnotationClassValue(SubCommand_Daemon.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Daemon");
      }
   }

   static AnnotationClassValue subCommandOrderClass() {
      try {
         return new AnnotationClassValue(SubCommand_Order.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("com.sg2.upload.cli.commands.SubCommand_Order");
      }
   }

   static AnnotationClassValue commandClass() {
      try {
         return new AnnotationClassValue(CommandLine.Command.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("picocli.CommandLine$Command");
      }
   }

   public $Command_MainDefinitionClass() {
      super("com.sg2.upload.cli.commands.Command_Main", "com.sg2.upload.cli.commands.$Command_MainDefinition");
   }

   @Override
   public BeanDefinition load() {
      return new $Command_MainDefinition();
   }

   @Override
   public Class getBeanDefinitionType() {
      return $Command_MainDefinition.class;
   }

   @Override
   public Class getBeanType() {
      return Command_Main.class;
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
