/*
 * Reads annotation properties attached to IR classes, modules and members and answers compiler
 * questions about them. buildProperties turns a parsed property list into a java.util.Properties,
 * merging repeated keys into one bracketed comma list. The query methods read maps of that form
 * back: most strip one pair of outer brackets, split on commas and look for a given element. The
 * static methods depend only on their arguments. The instance methods also consult the build type,
 * the device version and the excluded-annotation list fixed at construction, and several act only
 * in API builds. findApiSymbols is the one stateful method, adding to a set that getApiSymbols
 * exposes.
 */
package com.garmin.monkeybrains.compiler2.ir;

import com.garmin.connectiq.common.antlr.ir.IrParser;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Used to handle the properties for classes, modules, or properties.
 */
public class PropertiesHandler
{
   /**
    * Keys looked up in maps built by buildProperties; many checks test only whether the key is
    * present, while others parse the stored value as a bracketed comma list.
    */
   public static final String ANNOTATION_MINSDK                 = "minSdk";
   public static final String ANNOTATION_API_SYMBOLS            = "apiSymbols";
   public static final String ANNOTATION_SEENOEVIL              = "seeNoEvil";
   public static final String ANNOTATION_HIDE_SPOTIFY           = "hideSpotifyApi";
   public static final String ANNOTATION_PREFIX_HAS             = "has";
   public static final String ANNOTATION_DISABLE_WATCHFACE      = "disableWatchFace";
   public static final String ANNOTATION_DISABLE_DATAFIELD      = "disableDataField";
   public static final String ANNOTATION_DISABLE_WIDGET         = "disableWidget";
   public static final String ANNOTATION_DISABLE_WATCHAPP       = "disableWatchApp";
   public static final String ANNOTATION_DISABLE_BACKGROUND     = "disableBackground";
   public static final String ANNOTATION_DISABLE_AUDIO          = "disableAudioContentProvider";
   public static final String ANNOTATION_DISABLE_GLANCE         = "disableGlance";
   /**
    * Each BeforeVersion key pairs with the plain disable key above it; disableAppType reads its
    * value as a version and disables that app type on devices below it.
    */
   public static final String ANNOTATION_DISABLE_WATCHFACE_VERSION            = "disableWatchFaceBeforeVersion";
   public static final String ANNOTATION_DISABLE_DATAFIELD_VERSION            = "disableDataFieldBeforeVersion";
   public static final String ANNOTATION_DISABLE_WIDGET_VERSION               = "disableWidgetBeforeVersion";
   public static final String ANNOTATION_DISABLE_WATCHAPP_VERSION             = "disableWatchAppBeforeVersion";
   public static final String ANNOTATION_DISABLE_BACKGROUND_VERSION           = "disableBackgroundBeforeVersion";
   public static final String ANNOTATION_DISABLE_AUDIO_VERSION                = "disableAudioContentProviderBeforeVersion";
   public static final String ANNOTATION_DISABLE_GLANCE_VERSION               = "disableGlanceBeforeVersion";

   public static final String ANNOTATION_REQUIRES_PERMISSION    = "requiresPermission";
   public static final String ANNOTATION_PRIMITIVE_OBJECT       = "primitiveClass";
   public static final String ANNOTATION_DEPRECATED             = "deprecated";
   public static final String ANNOTATION_DEBUG                  = "debug";
   public static final String ANNOTATION_RELEASE                = "release";
   public static final String ANNOTATION_TEST                   = "test";

   public static final String ANNOTATION_GLANCE                 = "glance";
   public static final String ANNOTATION_BACKGROUND             = "background";

   public static final String ANNOTATION_EXTENDED_CODE          = "extendedCode";
   public static final String ANNOTATION_TYPECHECK              = "typecheck";
   public static final String ANNOTATION_DISABLE_BACKGROUND_CHECK = "disableBackgroundCheck";
   public static final String ANNOTATION_DISABLE_GLANCE_CHECK = "disableGlanceCheck";
   public static final String ANNOTATION_UNUSED_VARIABLE        = "unused";
   public static final String ANNOTATION_INITIALIZED            = "initialized";

   public static final String ANNOTATION_OPTIMIZER              = "optimizer";
   public static final String ANNOTATION_OPTIMIZER_DO_NOT_REMOVE= "do_not_remove";

   public static final String ANNOTATION_LANGUAGE_SERVER               = "languageServer";
   public static final String ANNOTATION_LANGUAGE_SERVER_DO_NOT_COMPLETE = "do_not_complete";

   public static final String PROP_API_ANNOTATION_PREFIX = "@annotation_";
   /**
    * Cached so isSdkExcluded can cut the prefix off with a single substring call.
    */
   private static final int PROP_API_ANNOTATION_PREFIX_LENGTH = PROP_API_ANNOTATION_PREFIX.length();

   /**
    * Taken from the CompilerContext; gates the API-only checks and decides whether
    * getMinSdkAnnotation returns anything inside isExcluded.
    */
   private final Compiler2.BuildType mBuildType;
   /**
    * Version of the context's device for its part number, or null when the context has no device;
    * isExcluded prefers it over mConnectIQVersion.
    */
   private final ConnectIQVersion       mDeviceVersion;
   /**
    * Preferred version given to the three-argument constructor; isExcluded uses it only when there
    * is no device version.
    */
   private final ConnectIQVersion       mConnectIQVersion;
   /**
    * Annotation keys that can exclude a symbol; isExcluded and isEnumExcluded act only on the
    * first of them found in a map, in list order.
    */
   private final List<String>           mExcludedAnnotations;
   /**
    * Grows across findApiSymbols calls and is never cleared here; as a set, repeated names
    * collapse into one entry.
    */
   private final HashSet<String>        mApiSymbols;

   public static Properties buildProperties( IrParser.PropertiesContext ctx ) {
      Properties props = new Properties();
      if( ctx != null ) {
         for( IrParser.PropertyContext propertyContext: ctx.property() ) {
            String key = propertyContext.prop.getText();
            String value = null;
            // NOTE: This is a rare special case where it is allowable to save a string containing
            //       quotation marks.  If the key is @file then there is a QUOTED_STRING
            if( propertyContext.AT() != null ) {
               key = "@" + key;
            }

            if( propertyContext.propertyValue() != null ) {
               value = propertyContext.propertyValue().getText();
            }
            else if( propertyContext.propertyValueArray() != null ) {
               value = propertyContext.propertyValueArray().getText();
            }
            // @file values arrive quoted; one leading and one trailing double quote are removed,
            // so a.mc written inside quotes is stored as plain a.mc.
            if( key.equals( "@file" ) ) {
               if( value.startsWith( "\"" ) ) {
                  value = value.substring( 1 );
               }
               if( value.endsWith( "\"" ) ) {
                  value = value.substring( 0, value.length() - 1 );
               }
            }
            else if( key.startsWith( "@symbol_" ) ) {
               if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
                  value = value.substring( 1, value.length() - 1 );
               }
            }

            // A repeated key is merged rather than overwritten: both values lose one pair of outer
            // brackets, are split on commas and concatenated in order. For example, "[a,b]"
            // followed by "c" gives the elements a, b, c, stored as "[ a, b, c ]". If the existing
            // value is not a String, the new value simply replaces it.
            if( props.containsKey( key ) ) {
               Object  obj = props.get( key );
               boolean isString = obj instanceof String;
               if( isString ) {
                  String currentValue = String.valueOf( obj );
                  String newValue = value;
                  if( currentValue.startsWith( "[" ) && currentValue.endsWith( "]" ) ) {
                     currentValue = currentValue.substring( 1, currentValue.length() - 1 );
                  }
                  if( newValue.startsWith( "[" ) && newValue.endsWith( "]" ) ) {
                     newValue = newValue.substring( 1, newValue.length() - 1 );
                  }
                  List<String> currentList = new ArrayList<String>( Arrays.asList( currentValue.split( "," ) ) );
                  currentList.addAll( new ArrayList<String>( Arrays.asList( newValue.split( "," ) ) ) );
                  boolean first = true;
                  StringBuilder newList = new StringBuilder( "[ " );
                  for( String s: currentList ) {
                     if( first ) {
                        first = false;
                     }
                     else {
                        newList.append( ", " );
                     }
                     newList.append( s );
                  }
                  newList.append( " ]" );
                  value = newList.toString();
               }
            }
            props.put( key, value );
         }
      }
      return props;
   }

   /**
    * Returns false only when the typecheck value, after losing one pair of outer brackets and
    * being split on commas, has an element equal to disableBackgroundCheck ignoring case. A
    * missing key or a non-String value gives true. Elements are compared untrimmed, so
    * "[disableBackgroundCheck]" matches.
    */
   public static boolean doBackgroundScopeCheck( final Properties properties ) {
      if( properties.containsKey( ANNOTATION_TYPECHECK ) ) {
         Object  obj = properties.get( ANNOTATION_TYPECHECK );
         boolean isString = obj instanceof String;
         if( isString ) {
            String value = String.valueOf( obj );
            if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
               value = value.substring( 1, value.length() - 1 );
            }
            String[] valueList = value.split( "," );
            for( String aValueList : valueList ) {
               if( aValueList.equalsIgnoreCase( ANNOTATION_DISABLE_BACKGROUND_CHECK ) ) {
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * Same parsing as doBackgroundScopeCheck, returning false when an element matches
    * disableGlanceCheck; lower-casing the constant first has no effect on an ignore-case
    * comparison.
    */
   public static boolean doGlanceScopeCheck( final Properties properties ) {
      if( properties.containsKey( ANNOTATION_TYPECHECK ) ) {
         Object  obj = properties.get( ANNOTATION_TYPECHECK );
         boolean isString = obj instanceof String;
         if( isString ) {
            String value = String.valueOf( obj );
            if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
               value = value.substring( 1, value.length() - 1 );
            }
            String[] valueList = value.split( "," );
            for( String aValueList : valueList ) {
               if( aValueList.equalsIgnoreCase( ANNOTATION_DISABLE_GLANCE_CHECK.toLowerCase() ) ) {
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * Returns false when the typecheck list contains unused in any case. That option lives under
    * the typecheck key, not under its own key. Otherwise the result is true.
    */
   public static boolean doUnusedVariableCheck( final Properties properties ) {
      if( properties.containsKey( ANNOTATION_TYPECHECK ) ) {
         Object  obj = properties.get( ANNOTATION_TYPECHECK );
         boolean isString = obj instanceof String;
         if( isString ) {
            String value = String.valueOf( obj );
            if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
               value = value.substring( 1, value.length() - 1 );
            }
            String[] valueList = value.split( "," );
            for( String aValueList : valueList ) {
               if( aValueList.equalsIgnoreCase( ANNOTATION_UNUSED_VARIABLE ) ) {
                  return false;
               }
            }
         }
      }
      return true;
   }


   /**
    * Reads the named key as a version after deleting every double quote, so a quoted value parses
    * the same as an unquoted one. Returns null when the key is absent or not a String.
    * disableAppType calls it with the BeforeVersion keys.
    */
   public static ConnectIQVersion getAppTypeVersion( final Properties properties, String annotationType ) {
      if( properties.containsKey( annotationType ) ) {
         Object obj = properties.get( annotationType );
         if( obj instanceof String ) {
            String ver = (String) obj;
            ver = ver.replaceAll("\"", "" );
            return new ConnectIQVersion( ver );
         }
      }
      return null;
   }

   /**
    * Decides one app type's bit for generateAppTypesFlag. Outside API builds nothing is disabled.
    * In an API build the plain disable key disables outright, whatever its value. Otherwise, when
    * both a device version and a BeforeVersion annotation exist, the type is disabled if
    * deviceVersion.greaterThanOrEqualTo of the annotated version is false. A null device version
    * skips the version test.
    */
   private static boolean disableAppType( String annotationDisableAppType, String annotationDisableAppBeforeVersion, final Properties properties, final ConnectIQVersion deviceVersion, boolean isApiBuild ) {
      if( isApiBuild ) {
         if( properties.containsKey( annotationDisableAppType ) ) {
            return true;
         }
         if( deviceVersion != null ) {
            ConnectIQVersion disableAppTypeVersion = PropertiesHandler.getAppTypeVersion( properties, annotationDisableAppBeforeVersion );
            if( disableAppTypeVersion != null ) {
               if( !deviceVersion.greaterThanOrEqualTo( disableAppTypeVersion ) ) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Builds a mask where a set bit means the app type stays enabled: bit 0 watch face, 1 data
    * field, 2 widget, 3 watch app, 4 background, 5 audio content provider, 6 glance. Outside API
    * builds every bit is set, giving 127 (0x7F). An API build whose properties hold only
    * disableWidget gives 127 - 4 = 123. Bits above 6 stay zero.
    */
   public static short generateAppTypesFlag( final Properties properties, final ConnectIQVersion deviceVersion, boolean isApiBuild ) {
      short flags = 0;
      boolean disable = PropertiesHandler.disableAppType( ANNOTATION_DISABLE_WATCHFACE, ANNOTATION_DISABLE_WATCHFACE_VERSION, properties, deviceVersion, isApiBuild );
      int bit = 0;
      // The compound |= narrows the int result of the shift back into the short without an
      // explicit cast.
      flags |= ( disable ? 0 : 1 ) << bit;

      disable = PropertiesHandler.disableAppType( ANNOTATION_DISABLE_DATAFIELD, ANNOTATION_DISABLE_DATAFIELD_VERSION, properties, deviceVersion, isApiBuild );
      bit = 1;
      flags |= ( disable ? 0 : 1 ) << bit;

      disable = PropertiesHandler.disableAppType( ANNOTATION_DISABLE_WIDGET, ANNOTATION_DISABLE_WIDGET_VERSION, properties, deviceVersion, isApiBuild );
      bit = 2;
      flags |= ( disable ? 0 : 1 ) << bit;

      disable = PropertiesHandler.disableAppType( ANNOTATION_DISABLE_WATCHAPP, ANNOTATION_DISABLE_WATCHAPP_VERSION, properties, deviceVersion, isApiBuild );
      bit = 3;
      flags |= ( disable ? 0 : 1 ) << bit;

      disable = PropertiesHandler.disableAppType( ANNOTATION_DISABLE_BACKGROUND, ANNOTATION_DISABLE_BACKGROUND_VERSION, properties, deviceVersion, isApiBuild );
      bit = 4;
      flags |= ( disable ? 0 : 1 ) << bit;

      disable = PropertiesHandler.disableAppType( ANNOTATION_DISABLE_AUDIO, ANNOTATION_DISABLE_AUDIO_VERSION, properties, deviceVersion, isApiBuild );
      bit = 5;
      flags |= ( disable ? 0 : 1 ) << bit;

      disable = PropertiesHandler.disableAppType( ANNOTATION_DISABLE_GLANCE, ANNOTATION_DISABLE_GLANCE_VERSION, properties, deviceVersion, isApiBuild );
      bit = 6;
      flags |= ( disable ? 0 : 1 ) << bit;

      return flags;
   }

   /**
    * Presence-only check: the annotation's value is ignored, so even an empty or "false" value
    * counts.
    */
   public static boolean requiresPermission( final Properties properties ) {
      return properties.containsKey( ANNOTATION_REQUIRES_PERMISSION );
   }

   public static boolean isValueInitialized( final Properties properties ) {
      return properties.containsKey( ANNOTATION_INITIALIZED );
   }

   public static boolean isDeprecated( final Properties properties ) {
      return properties.containsKey( ANNOTATION_DEPRECATED );
   }

   /**
    * Type checking stays on unless the typecheck list has an element equal to "false" in any case.
    * Both "[false]" and "FALSE" turn it off, while elements such as disableBackgroundCheck leave
    * it on.
    */
   public static boolean doTypeCheck( final Properties properties ) {
      if( properties.containsKey( ANNOTATION_TYPECHECK ) ) {
         Object  obj = properties.get( ANNOTATION_TYPECHECK );
         boolean isString = obj instanceof String;
         if( isString ) {
            String value = String.valueOf( obj );
            if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
               value = value.substring( 1, value.length() - 1 );
            }
            String[] valueList = value.split( "," );
            for( String aValueList : valueList ) {
               if( aValueList.toLowerCase().equals( "false" ) ) {
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * This property is used on local variables and symbols to mark them as not removable by the optimizer.
    * For example:
    *
    *      var x  = 45 + 20 as [@optimizer("do_not_remove")] Double;
    *
    * @param properties - the list of properties to check.
    * @return false if optimizations should be suppressed.
    */
   public static boolean removeLexicalOnlyConstant( final Properties properties ) {
      // Same bracket strip and comma split as the typecheck readers; each element is lower-cased
      // before comparing, so "DO_NOT_REMOVE" also suppresses removal.
      if( properties.containsKey( ANNOTATION_OPTIMIZER ) ) {
         Object  obj = properties.get( ANNOTATION_OPTIMIZER );
         boolean isString = obj instanceof String;
         if( isString ) {
            String value = String.valueOf( obj );
            if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
               value = value.substring( 1, value.length() - 1 );
            }
            String[] valueList = value.split( "," );
            for( String aValueList : valueList ) {
               if( aValueList.toLowerCase().equals( ANNOTATION_OPTIMIZER_DO_NOT_REMOVE ) ) {
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * This property suggests to the language server that the member associated with this annotation (the class,
    *   function, module, and scalar member) should not be displayed in the list of code completion suggestions.
    * @param properties - collection of properties from the member representation in the IR
    * @return true, if the member should be suggested in code completion.
    */
   public static boolean suggestCompletion( final Properties properties ) {
      // Returns false when the languageServer list contains do_not_complete in any case; an absent
      // key or a non-String value means the member is suggested.
      if( properties.containsKey( ANNOTATION_LANGUAGE_SERVER ) ) {
         Object  obj = properties.get( ANNOTATION_LANGUAGE_SERVER );
         boolean isString = obj instanceof String;
         if( isString ) {
            String value = String.valueOf( obj );
            if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
               value = value.substring( 1, value.length() - 1 );
            }
            String[] valueList = value.split( "," );
            for( String aValueList : valueList ) {
               if( aValueList.toLowerCase().equals( ANNOTATION_LANGUAGE_SERVER_DO_NOT_COMPLETE ) ) {
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * Locate all annotations within a list of properties and return them as strings
    * @param properties list of properties from the meta on the class
    * @return list of annotations
    */
   public static List<String> getAnnotations( final Properties properties ) {
      // Keys starting with "@" are the AT-written properties from buildProperties and are skipped.
      // The remaining keys come back in the map's iteration order, which Properties does not
      // define.
      List<String> value = new ArrayList<String>();
      for( Object key : properties.keySet() ) {
         if( key instanceof String ) {
            String keyString = (String) key;
            if( !keyString.startsWith( "@" ) ) {
               value.add( keyString );
            }
         }
      }
      return value;
   }

   /**
    * This method is used to locate the minimum version of the SDK that this class should "see"
    * @param buildType - the type of build being compiled
    * @param properties - list of properties associated with this class
    * @return minimum version required to see this class
    */
   public static ConnectIQVersion getMinSdkAnnotation( Compiler2.BuildType buildType, final Properties properties ) {
      // Non-API builds always get null, so in those builds isExcluded decides only from the
      // excluded-annotation list.
      if( buildType.isApiBuild() ) {
         if( properties.containsKey( ANNOTATION_MINSDK ) ) {
            Object obj = properties.get( ANNOTATION_MINSDK );

            if( obj instanceof String ) {
               String ver = (String) obj;
               // All double quotes are removed before parsing, the same as in getAppTypeVersion.
               ver = ver.replaceAll( "\"", "" );
               return new ConnectIQVersion( ver );
            }
         }
      }

      return null;
   }

   /**
    * This method is used to take the properties of a class and compare the version annotation to a given version.  If
    * the class is not included in that version then true is returned.  The annotation is only used for API
    * compilations.
    *
    * @param properties - the properties collection associated with the object being checked
    * @param classVersion - the version to check against
    * @param supportedAPIAnnotations - list of API annotations supported by this SDK
    * @return true if the module is not present in the version of the SDK being used
    */
   public static boolean isSdkExcluded( final Properties properties, ConnectIQVersion classVersion, Set<String> supportedAPIAnnotations ) {
      // A null classVersion skips the minSdk test. BuildType.API is passed so that the minSdk
      // annotation is read regardless of which build is actually running.
      if( classVersion != null ){
         // check if minSdk annotation is hiding
         ConnectIQVersion ver = getMinSdkAnnotation( Compiler2.BuildType.API, properties );
         if( ver != null ) {
            // must be an API build
            if( classVersion.excludeSymbol( ver ) ) {
               return true;
            }
         }
      }
      // check annotations, if there is a list of annotations
      if( supportedAPIAnnotations != null ) {
         // Any "@annotation_" key whose suffix is missing from the supported set excludes the
         // symbol. A null set skips this test entirely, while an empty set excludes every symbol
         // that has such a key.
         for( Object key : properties.keySet() ) {
            if( key instanceof String ) {
               String keyString = (String) key;
               if( keyString.startsWith( PROP_API_ANNOTATION_PREFIX ) ) {
                  // see if the annotation is supported by this release
                  if( !supportedAPIAnnotations.contains( keyString.substring( PROP_API_ANNOTATION_PREFIX_LENGTH ) ) ) { // an annotation not supported in this SDK was used on this symbol
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   /**
    * Delegates with no preferred version, so isExcluded can compare minSdk only against the device
    * version.
    */
   public PropertiesHandler( List<String> excludedAnnotations, CompilerContext context ) {
      this( excludedAnnotations, context, null );
   }

   /**
    * The device version is looked up for the context's part number. With no device it stays null,
    * and preferredVersion is then the only version isExcluded can use.
    */
   public PropertiesHandler( List<String> excludedAnnotations, CompilerContext context, ConnectIQVersion preferredVersion ) {
      mExcludedAnnotations = excludedAnnotations;
      mConnectIQVersion = preferredVersion;
      mBuildType = context.getBuildType();
      Device device = context.getDevice();
      mDeviceVersion = device != null ? device.getConnectIQVersion( context.getPartNumber() ) : null;
      mApiSymbols = new HashSet<String>();
   }

   /**
    * The first excluded annotation present in the map decides. A String value excludes the symbol
    * only if Boolean.parseBoolean accepts it, so "true" or "TRUE" excludes but "[true]" does not.
    * A non-String value stops the scan and falls through to the minSdk test.
    */
   public boolean isExcluded( final Properties properties ) {
      for( String annotation: mExcludedAnnotations ) {
         if( properties.containsKey( annotation ) ) {
            Object obj = properties.get( annotation );
            if( obj instanceof String ) {
               return Boolean.parseBoolean( String.valueOf( obj ) );
            }
            else {
               break;
            }
         }
      }

      // With a minSdk annotation, which only API builds yield, the device version decides via
      // excludeSymbol. Without a device, the symbol is excluded when minSdk is greater than the
      // preferred version. With no minSdk, or with neither version, nothing is excluded here.
      ConnectIQVersion ver = getMinSdkAnnotation( mBuildType, properties );
      if( ver != null ) {
         if( mDeviceVersion != null ) {
            return mDeviceVersion.excludeSymbol( ver );
         }
         else if( mConnectIQVersion != null ) {
            return ver.greaterThan( mConnectIQVersion );
         }
      }
      return false;
   }

   /**
    * Looks only at the first excluded annotation present in the map, then stops. The enum is
    * excluded when the bracket-stripped, comma-split value has an element exactly equal to enumId,
    * with no trimming or case folding. So "[A,B]" excludes B, but "[A, B]" does not.
    */
   public boolean isEnumExcluded( final Properties properties, String enumId ) {
      for( String annotation: mExcludedAnnotations ) {
         if( properties.containsKey( annotation ) ) {
            Object obj = properties.get( annotation );
            if( obj instanceof String ) {
               String value = (String) obj;
               if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
                  value = value.substring( 1, value.length() - 1 );
               }
               String[] valueList = value.split( "," );
               for( String aList: valueList ) {
                  if( aList.equals( enumId ) ) {
                     return true;
                  }
               }
            }

            break;
         }
      }
      return false;
   }

   /**
    * Test-annotated code counts as a unit test only in non-API builds; API builds always get
    * false.
    */
   public boolean isUnitTest( final Properties properties ) {
      if( !mBuildType.isApiBuild() ) {
         return properties.containsKey( ANNOTATION_TEST );
      }
      return false;
   }

   /**
    * Presence-only check that is active only in API builds; other builds always get false.
    */
   public boolean isPrimitiveObject( final Properties properties ) {
      if( mBuildType.isApiBuild() ) {
         return properties.containsKey( ANNOTATION_PRIMITIVE_OBJECT );
      }
      return false;
   }

   /**
    * Presence of seeNoEvil hides the whole symbol, but only in API builds; isEnumHidden parses the
    * same key per enum.
    */
   public boolean isHidden( final Properties properties ) {
      if( mBuildType.isApiBuild() ) {
         return properties.containsKey( ANNOTATION_SEENOEVIL );
      }
      return false;
   }

   /**
    * In API builds, an enum is hidden when the seeNoEvil list has a trimmed element equal to
    * enumId. Failing that, every enum is hidden only if the value has one element and the raw,
    * unstripped value parses as true. So "true" hides all, "[A]" hides only A, and "[true]" hides
    * only an enum literally named true.
    */
   public boolean isEnumHidden( final Properties properties, String enumId ) {
      if( mBuildType.isApiBuild() ) {
         if( properties.containsKey( ANNOTATION_SEENOEVIL ) ) {
            Object obj = properties.get( ANNOTATION_SEENOEVIL );
            if( obj instanceof String ) {
               String value = (String) obj;

               if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
                  value = value.substring( 1, value.length() - 1 );
               }

               for( String aList : value.split( "," ) ) {
                  if( aList.trim().equals( enumId ) ) {
                     return true;
                  }
               }
               return value.split( "," ).length == 1 && Boolean.parseBoolean( String.valueOf( obj ) );
            }
         }
      }
      return false;
   }

   /**
    * Presence-only check that is active only in API builds; other builds always get false.
    */
   public boolean isHiddenSpotify( final Properties properties ) {
      if( mBuildType.isApiBuild() ) {
         return properties.containsKey( ANNOTATION_HIDE_SPOTIFY );
      }
      return false;
   }

   /**
    * Same matching as isEnumHidden, applied to a different annotation key. A trimmed element equal
    * to enumId hides the enum, and a one-element value whose raw text parses as true hides all of
    * them.
    */
   public boolean isHiddenSpotifyEnum( Properties properties, String enumId ) {
      if( mBuildType.isApiBuild() ) {
         if( properties.containsKey( ANNOTATION_HIDE_SPOTIFY ) ) {
            Object obj = properties.get( ANNOTATION_HIDE_SPOTIFY );
            if( (obj instanceof String) || (obj == null) ) {
               String value = (String) obj;
               if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
                  value = value.substring( 1, value.length() - 1 );
               }
               for( String aList: value.split( "," ) ) {
                  if( aList.trim().equals( enumId ) ) {
                     return true;
                  }
               }
               return value.split( "," ).length == 1 && Boolean.parseBoolean( String.valueOf( obj ) );
            }
         }
      }
      return false;
   }

   /**
    * In API builds, adds each comma-separated element of the apiSymbols value, after one pair of
    * outer brackets is removed, to mApiSymbols; elements keep any surrounding spaces. Calls
    * accumulate, so the set reflects every map passed in so far.
    */
   public void findApiSymbols( final Properties properties ) {
      if( mBuildType.isApiBuild() ) {
         if( properties.containsKey( ANNOTATION_API_SYMBOLS ) ) {
            Object obj = properties.get( ANNOTATION_API_SYMBOLS );
            if( obj instanceof String ) {
               String value = String.valueOf( obj );
               if( value.startsWith( "[" ) && value.endsWith( "]" ) ) {
                  value = value.substring( 1, value.length() - 1 );
               }

               mApiSymbols.addAll( Arrays.asList( value.split( "," ) ) );
            }
         }
      }
   }

   /**
    * Return the API symbols collected by findApiSymbols
    * @return set of API symbols collected so far
    */
   public HashSet<String> getApiSymbols() {
      // The live set is returned, not a copy, so callers see later findApiSymbols additions and
      // any change they make reaches this handler.
      return mApiSymbols;
   }
}
