/*
 * These JUnit tests drive the compiler end to end. Each case builds a fresh Compiler, loads the
 * API database from "api.db", feeds it a source file from the classpath, and then optionally
 * builds initializers or assembles. It then checks the error list, the warning list, debug info,
 * or the printed output. Most cases go through genericTest. Other cases use the project-info,
 * manifest, device and resource-parser classes to check app types, permissions and launcher-icon
 * handling before or alongside compilation. Every compiler instance is used for one run only; a
 * test that needs a second run creates a new one.
 */
package com.garmin.monkeybrains.test.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmin.monkeybrains.compiler.Compiler;
import com.garmin.monkeybrains.compiler.DebugInfo;
import com.garmin.monkeybrains.devices.Device;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.manifest.AppType;
import com.garmin.monkeybrains.manifest.AppTypeException;
import com.garmin.monkeybrains.manifest.AppTypeManager;
import com.garmin.monkeybrains.manifest.ManifestException;
import com.garmin.monkeybrains.manifest.Permission;
import com.garmin.monkeybrains.manifest.PermissionManager;
import com.garmin.monkeybrains.resourcecompiler.DocumentParser;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.test.rez.ResourceTests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

public class CompilerTestCases {
  /**
   * Runs one source file through the compiler and returns its error list. The API database must be
   * read before processFile so the source can resolve API symbols. Initializers are built before
   * output is written. When failOnError is set and any error exists, the errors are printed and
   * Assert.fail throws an AssertionError. That error is not an Exception, so the catch below does
   * not swallow it. Any checked or runtime exception also fails the test.
   */
  public List<String> genericTest(String filename, boolean failOnError, PrintStream ps) {
    try {

      Compiler c = new Compiler(false);

      // getResourceAsStream with a relative name looks the file up in this test class's own
      // package on the classpath.
      InputStream is = getClass().getResourceAsStream("api.db");
      c.readApiDb(is, false);

      InputStream f = getClass().getResourceAsStream(filename);
      c.processFile(filename, f, false);
      c.buildInitializers();

      // The full output always goes to standard output. It is written a second time to ps when a
      // caller wants to capture and inspect the text.
      c.output(System.out);
      if (ps != null) {
        c.output(ps);
      }
      if (c.getErrors().size() > 0 && failOnError) {
        for (String err : c.getErrors()) {
          System.err.println(err);
        }
        Assert.fail("Compiler Errors > 0");
      }
      return c.getErrors();

    } catch (Exception e) {
      e.printStackTrace(System.err);
      Assert.fail("Exception " + e.getMessage());
      // Assert.fail always throws, so this return never runs. Java still needs it so that every
      // path of the method returns a value.
      return null;
    }
  }

  /**
   * Shorthand for the common case: fail on any compiler error and capture nothing.
   */
  public List<String> genericTest(String filename) {
    return genericTest(filename, true, null);
  }

  @Test
  public void testStrings() {
    genericTest("strings.mc");
  }


  @Test
  public void testMultiCall() {
    genericTest("multiCall.mc");
  }

  
  @Test
  public void testHash() {
    genericTest("hash.mc");
  }

  
  @Test
  public void testNumberParsing() {
    genericTest("parseNumbers.mc");
  }
  
  @Test
  public void testBitOps() throws Exception {
    genericTest("bits.mc");
  }
  
  @Test
  public void testJungTest() throws Exception {
    genericTest("jung-test2.mc");
  }
  
  @Test
  public void testCube() throws Exception {
    genericTest("cube.mc");
  }
  
  @Test
  public void testHas() throws Exception {
    genericTest("has.mc");
  }

  @Test
  public void testImport() throws Exception {
    // Errors are expected here, so failOnError is off and the list comes back. The test passes
    // once any message mentions the unresolved name "BlahBlah" and fails if none does.
    List<String> errors = genericTest("import.mc", false, null);
    for (String msg : errors) {
      if (msg.contains("BlahBlah")) {
        return;
      }
    }
    Assert.fail("Did not generate import error");
  }

  
  @Test
  public void testScopedImport() throws Exception {
    genericTest("scopedImport.mc");
  }

  @Test
  public void testExtends() throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);

    genericTest("extends.mc", true, ps);

    String out = baos.toString();
    // Inspects the captured assembly text to confirm that the nested class's EXTENDS line names
    // the expected parent symbol.
    if (!out.contains("EXTENDS @globals_M2_M3_G")) {
      Assert.fail("Class M2.M3.P does not inherit from correct class");
    }
    ps.close();
    baos.close();
  }

  @Test
  public void testMultiVar() throws Exception {
    genericTest("multiVar.mc");
  }
  

  @Test
  public void testNumbers() throws Exception {
    genericTest("position.mc");
  }
  

  @Test
  public void testComments() throws Exception {
    try {
      
      // Only processFile runs here, with no initializers or output. The debug info collected while
      // parsing must already hold at least one function entry.
      Compiler c = new Compiler(false);
     
      InputStream is = getClass().getResourceAsStream("api.db");
      c.readApiDb(is, false);
      
      InputStream f = getClass().getResourceAsStream("comments.mc");
      c.processFile("comments.mc", f, false);
      
      DebugInfo info = c.getContext().getDebugInfo();
            
      if (info.getFunctionEntries().size() == 0) {
        Assert.fail("Did not generate function comments");
      }
      
      
    } catch (Exception e) {
      e.printStackTrace(System.err);
      Assert.fail("Exception " + e.getMessage());
    }
  }
  
  @Test
  public void testAssemblerError() throws Exception {
    try {
      
      Compiler c = new Compiler(false);
     
      InputStream is = getClass().getResourceAsStream("api.db");
      c.readApiDb(is, false);
      
      InputStream f = getClass().getResourceAsStream("page.mc");
      c.processFile("page.mc", f, false);
      // Assembles straight after processing, without building initializers. The test passes only
      // when an error mentioning "Page" appears. Errors before that one are printed, and any other
      // outcome fails, including a clean run with no errors.
      c.assemble(false);
      
      c.output(System.out);
      if (c.getErrors().size() > 0) {
        for (String err : c.getErrors()) {
          if (err.contains("Page")) return;
          System.err.println(err);
        }
        Assert.fail("Compiler Errors > 0");
      }
      Assert.fail("Did not generate import error");
      
    } catch (Exception e) {
      e.printStackTrace(System.err);
      Assert.fail("Exception " + e.getMessage());
    }
  }

  @Test
  public void testExcludes() throws Exception {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      
      Compiler c = new Compiler(false);
      // Exclusions are set before the API database and source are loaded, so they are in force
      // while the file is processed. The test then requires that "Foo" never appears in the
      // output.
      c.setExcludes(new String[] {"testExclude"});
      
      InputStream is = getClass().getResourceAsStream("api.db");
      c.readApiDb(is, false);
      
      InputStream f = getClass().getResourceAsStream("exclude.mc");
      c.processFile("exclude.mc", f, false);
      c.assemble(false);
      
      // An autoflushing PrintStream means the byte buffer holds all written text before it is
      // copied to standard output and searched.
      c.output(new PrintStream(baos, true));
      System.out.write(baos.toByteArray());
      
      String output = baos.toString();
      if (output.contains("Foo")) {
        Assert.fail("Did not generate import error");
      }
      
    } catch (Exception e) {
      e.printStackTrace(System.err);
      Assert.fail("Exception " + e.getMessage());
    }
  }

  @Test
  public void testStaticInitializer() throws Exception {
    genericTest("staticInitalization.mc");
  }
  

  @Test
  public void testLongDouble() throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);

    genericTest("longDouble.mc", true, ps);

    String out = baos.toString();
    // The captured output must contain both the lpush and dpush instructions. Both are checked
    // only after genericTest has confirmed there are no errors.
    if (!out.contains("lpush")) {
      Assert.fail("Does not contain lpush operation");
    }
    if (!out.contains("dpush")) {
      Assert.fail("Does not contain dpush operation");
    }
    ps.close();
    baos.close();
  }

  @Test
  public void testVariableInitialization() throws Exception {
    // The expected source line numbers are listed in the order the compiler reports errors, not in
    // numeric order; for example, 55 comes before 52. The i-th error message must contain the i-th
    // number as a substring; for example, the first error must contain "12".
    int[] errorLines = {12, 24, 35, 39, 49, 55, 52, 60, 77, 78, 79};
    int count = 0;
    // Passing System.out as the capture stream prints the output to standard output twice.
    List<String> errors = genericTest("testVariableInitialization.mc", false, System.out);
    for( String error : errors ) {
        if( !error.contains(String.valueOf(errorLines[count]))) {
            Assert.fail("Did not detect error on line " + errorLines[count]);
        }
        ++count;
    }
  }
  

  @Test
  public void testDuplicateClassEntry() throws Exception {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      
      Compiler c = new Compiler(false);
     
      InputStream is = getClass().getResourceAsStream("api.db");
      c.readApiDb(is, false);
      
      InputStream f = getClass().getResourceAsStream("duplicateEntry.mc");
      c.processFile("duplicateEntry.mc", f, false);
      c.output(new PrintStream(baos, true));
      System.out.write(baos.toByteArray());
      
      
      String output = baos.toString();
      // For each entry, indexOf equals lastIndexOf only when the text occurs at most once; both
      // return -1 when it is absent. This means only a repeated module or class entry fails the
      // test.
      String moduleEntry = "M 1 MODULE globals_M;";
      String classEntry = "M 1 CLASS globals_M_C;";
      if (output.indexOf(moduleEntry) != output.lastIndexOf(moduleEntry)) {
        Assert.fail("Duplicate module entry");
      }
      if (output.indexOf(classEntry) != output.lastIndexOf(classEntry)) {
        Assert.fail("Duplicate class entry");
      }
     
    } catch (Exception e) {
      e.printStackTrace(System.err);
      Assert.fail("Exception " + e.getMessage());
    }
  }

  @Test
  public void testReadingProjectInfo() {
    try {
      // Converting the resource URL to a File needs a file-scheme URI, so projectInfo.xml must sit
      // in a directory on the classpath rather than inside a jar.
      File projectInfoXml =  new File(PermissionManager.class.getResource("projectInfo.xml").toURI()); 
      PermissionManager pm = PermissionManager.instance(projectInfoXml);
      AppTypeManager atm = AppTypeManager.instance(projectInfoXml);
      
      // check to make sure the app types are there.
      assertEquals("Watch face app type check failed.", 0, atm.getAppType("watchface").getAppTypeId());
      // Each named app type must map to a fixed numeric id. Here "watchface" is 0, "watch-app" is
      // 1, "datafield" is 2 and "widget" is 3.
      assertEquals("Datafield app type check failed.", 2, atm.getAppType("datafield").getAppTypeId());
      assertEquals("Widget app type check failed.", 3, atm.getAppType("widget").getAppTypeId());
      assertEquals("Watch app app type check failed.", 1, atm.getAppType("watch-app").getAppTypeId());
      // "watchapp" lacks the hyphen of the real name, so the lookup must throw AppTypeException.
      // If the call returns normally, the flag stays false and the test fails.
      boolean exceptionThrown = false;
      try {
        atm.getAppType("watchapp");
      }
      catch (AppTypeException ex) {
        exceptionThrown = true;
      }
      if (!exceptionThrown) {
        Assert.fail("Invalid app type check failed.");
      }
      assertEquals("Communications permission check failed.", "Toybox_Communications", pm.isValidPermission("Communications").getSymbol());
      assertEquals("Fit permission check failed.", "Toybox_ActivityRecording", pm.isValidPermission("Fit").getSymbol());
      assertEquals("Positioning permission check failed.", "Toybox_Position", pm.isValidPermission("Positioning").getSymbol());
      assertEquals("Sensor permission check failed.", "Toybox_Sensor", pm.isValidPermission("Sensor").getSymbol());
      assertEquals("Steps permission check failed.", "Toybox_ActivityMonitor", pm.isValidPermission("Steps").getSymbol());
      assertEquals("UserProfile permission check failed.", "Toybox_UserProfile", pm.isValidPermission("UserProfile").getSymbol());
      // isValidPermission returns the Permission for a known name and null for names the project
      // info does not define, such as "Timer" or "ActivityRecording".
      assertEquals("Timer permission check didn't return null.", null, pm.isValidPermission("Timer"));
      assertEquals("ActivityRecording permission check didn't return null.", null, pm.isValidPermission("ActivityRecording")); 
      
      AppType appType = atm.getAppType("watchface");
      List<Permission> permissions = pm.getPermissionsForAppType(appType);
      assertEquals("Watch face permissions list isn't the right size.", 3, permissions.size());
      // The contains checks compare against Permission objects fetched from the same manager, so
      // they rely on the list holding those objects or equal ones.
      assertTrue("Watch face sesnor permission not found", permissions.contains(pm.isValidPermission("Sensor")));
      assertTrue("Watch face steps permission not found", permissions.contains(pm.isValidPermission("Steps")));
      assertTrue("Watch face user profile permission not found", permissions.contains(pm.isValidPermission("UserProfile")));
      
      appType = atm.getAppType("datafield");
      permissions = pm.getPermissionsForAppType(appType);
      assertEquals("Data field permissions list isn't the right size.", 2, permissions.size());
      // Data fields only get UserProfile & Steps
      assertTrue("Data field steps permission not found", permissions.contains(pm.isValidPermission("Steps")));
      assertTrue("Data field user profile permission not found", permissions.contains(pm.isValidPermission("UserProfile")));
      
      appType = atm.getAppType("widget");
      permissions = pm.getPermissionsForAppType(appType);
      assertEquals("Widget permissions list isn't the right size.", 5, permissions.size());
      assertTrue("Widget communications permission not found", permissions.contains(pm.isValidPermission("Communications")));
      assertTrue("Widget positioning permission not found", permissions.contains(pm.isValidPermission("Positioning")));
      assertTrue("Widget sesnor permission not found", permissions.contains(pm.isValidPermission("Sensor")));
      assertTrue("Widget steps permission not found", permissions.contains(pm.isValidPermission("Steps")));
      assertTrue("Widget user profile permission not found", permissions.contains(pm.isValidPermission("UserProfile")));

      appType = atm.getAppType("watch-app");
      permissions = pm.getPermissionsForAppType(appType);
      // Seven permissions are expected for watch apps, but only the six named ones below are
      // checked individually.
      assertEquals("Watch app permissions list isn't the right size.", 7, permissions.size());
      // NOTE: Watch apps get all
      assertTrue("Watch app communications permission not found", permissions.contains(pm.isValidPermission("Communications")));
      assertTrue("Watch app fit permission not found", permissions.contains(pm.isValidPermission("Fit")));
      assertTrue("Watch app positioning permission not found", permissions.contains(pm.isValidPermission("Positioning")));
      assertTrue("Watch app sesnor permission not found", permissions.contains(pm.isValidPermission("Sensor")));
      assertTrue("Watch app steps permission not found", permissions.contains(pm.isValidPermission("Steps")));
      assertTrue("Watch app user profile permission not found", permissions.contains(pm.isValidPermission("UserProfile")));
      
    } catch (Exception ex) { 
      ex.printStackTrace();
      Assert.fail("Exception: " + ex.getMessage());
    }
  }
  
  @Test
  public void testAppTypePermissions() {
    // The buffer is declared outside the try so the catch block can still dump whatever output was
    // written before the failure.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      Compiler c = new Compiler(false);
      InputStream is = getClass().getResourceAsStream("api.db");
      c.readApiDb(is, false);
      InputStream f = getClass().getResourceAsStream("appTypePermissions.mc");
      c.processFile("appTypePermissions.mc", f, false);
      c.output(new PrintStream(baos, true));
      String output = baos.toString();
      Pattern p; 
      Matcher m; 

      // class SuperSecretAppStuff
      p = Pattern.compile("globals_SuperSecretAppStuff:\\s*CLASSDEF\\s*APPTYPE 8\\s*PERMISSIONREQUIRED");
      m = p.matcher(output);
      Assert.assertTrue("fail: SuperSecretAppStuff", m.find());
      
      // class SuperSecretAppStuff_MyClass2
      p = Pattern.compile("globals_SuperSecretAppStuff_MyClass2:\\s*CLASSDEF\\s*APPTYPE 14\\s*PERMISSIONREQUIRED");
      m = p.matcher(output);
      Assert.assertTrue("fail: SuperSecretAppStuff_MyClass2", m.find());

      // class SuperSecretAppStuff_MyClass1
      p = Pattern.compile("globals_SuperSecretAppStuff_MyClass1:\\s*CLASSDEF\\s*APPTYPE 15");
      m = p.matcher(output);
      Assert.assertTrue("fail: SuperSecretAppStuff_MyClass1", m.find());
      
      // class KindOfSecretWidgetAndAppStuff
      p = Pattern.compile("globals_KindOfSecretWidgetAndAppStuff:\\s*CLASSDEF\\s*APPTYPE 12");
      m = p.matcher(output);
      Assert.assertTrue("fail: KindOfSecretWidgetAndAppStuff", m.find());
    } 
    catch (Exception e) {
      // Dumps the captured output to help diagnose the exception. An IOException from that dump is
      // ignored, so the Assert.fail below still runs.
      try {
        System.out.write(baos.toByteArray());
        System.out.println();
      }
      catch (IOException ex) { }
      e.printStackTrace(System.err);
      Assert.fail("Exception " + e.getMessage());
    }
  }
  
  @Test
  public void testManifest() throws Exception {
    try {
      // devices.xml is loaded from the resource-test package, while projectInfo.xml comes from the
      // manifest package. Both feed the same device and permission setup.
      File devicesXml =  new File(ResourceTests.class.getResource("devices.xml").toURI()); 
      File projectInfoXml =  new File(PermissionManager.class.getResource("projectInfo.xml").toURI()); 
      Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
      InputStream is = getClass().getResourceAsStream("api.db");
      Compiler c = new Compiler(false);
      c.readApiDb(is, false);
      String url = getClass().getResource("manifest1.xml").getFile();
      // The manifest is read before the source is processed, so the declared permissions and app
      // type apply when the file is compiled.
      c.readManifestFile(url, device, projectInfoXml);
      InputStream f = getClass().getResourceAsStream("appTypePermissions.mc");
      c.processFile("appTypePermissions.mc", f, false);
      // Make sure we saw the expected warning
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      c.output(new PrintStream(baos, true));
      String output = baos.toString();
      // With the first manifest, compiling produces exactly one warning, and the emitted
      // PERMISSIONS block lists only the communications permission.
      assertEquals("Checking the compiler warning count.", 1, c.getWarnings().size());
      Pattern p = Pattern.compile("PERMISSIONS\\s*Toybox_Communications\\s*END");
      Matcher m = p.matcher(output); 
      Assert.assertTrue(m.find());
      
      // Make sure we have all our permissions
      c = new Compiler(false);
      is = getClass().getResourceAsStream("api.db");
      c.readApiDb(is, false);
      url = getClass().getResource("manifest2.xml").getFile();
      c.readManifestFile(url, device, projectInfoXml);
      f = getClass().getResourceAsStream("appTypePermissions.mc");
      c.processFile("appTypePermissions.mc", f, false);
      // Make sure there are no warnings, and we have the expected permissions.
      baos = new ByteArrayOutputStream();
      c.output(new PrintStream(baos, true));
      output = baos.toString();
      assertEquals("Checking the compiler warning count.", 0, c.getWarnings().size());
      // The regex fixes the order of the six permission symbols, so the output must list them in
      // exactly this sequence to match.
      p = Pattern.compile("PERMISSIONS\\s*Toybox_Communications\\s*Toybox_Position\\s*Toybox_ActivityRecording\\s*Toybox_Sensor\\s*Toybox_ActivityMonitor\\s*Toybox_UserProfile\\s*END");
      m = p.matcher(output); 
      Assert.assertTrue(m.find());
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Rethrowing lets JUnit report the original exception after its stack trace has been
      // printed.
      throw ex;
    }
  }
  
  @Test
  public void testIncrDecr() throws Exception {
    genericTest("incrDecr.mc");
  }
  
  @Test
  public void testNaN() throws Exception {
    try {
      // Here resources are parsed and added, then the manifest is read, and only then are the API
      // database and source loaded and assembled. The resources exist before the manifest's
      // references to them are resolved.
      Compiler c = new Compiler(false);
      File devicesXml =  new File(ResourceTests.class.getResource("devices.xml").toURI()); 
      File projectInfoXml =  new File(PermissionManager.class.getResource("projectInfo.xml").toURI()); 
      Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
      DocumentParser parser = new DocumentParser(devicesXml);
      URL url = this.getClass().getResource("launcher_icon.xml");
      File file = new File(url.toURI());
      // The parser collects resources from both files before its errors are checked. An error from
      // either file fails the test.
      parser.parse(file, device);
      url = ResourceTests.class.getResource("resources/strings.xml" );
      file = new File( url.toURI() );
      parser.parse( file, device );
      if (parser.getErrors().size() > 0) {
        for (String err : parser.getErrors()) {
          System.err.println(err);
        }
        Assert.fail ("Resource compiler errors"); 
      }
      // Resources are requested for the same device they were parsed against.
      List<Resource> resources = parser.getResources(device);
      c.addResources(resources);

      file = new File( CompilerTestCases.class.getResource("manifest_nan.xml").toURI() );
      c.readManifestFile( file.getAbsolutePath(), device, projectInfoXml );
      
      InputStream is = getClass().getResourceAsStream("api.db");
      c.readApiDb(is, false);
      
      InputStream f = getClass().getResourceAsStream("testNaN.mc");
      c.processFile("testNaN.mc", f, false);
      c.assemble(false);
      
      c.output(System.out);
      if (c.getErrors().size() > 0) {
        Assert.fail("Compiler Errors > 0");
      }
     
    } catch (Exception e) {
      e.printStackTrace(System.err);
      Assert.fail("Exception " + e.getMessage());
    }
  }
  
  @Test
  public void testBreakContinue() throws Exception {
    int[] errorLines = {19, 40};
    int count = 0;
    List<String> errors = genericTest("breakContinue.mc", false, System.out);
    for( String error : errors ) {
        if( !error.contains(String.valueOf(errorLines[count]))) {
            Assert.fail("Did not detect error on line " + errorLines[count]);
        }
        ++count;
    }
  }

  @Test
  public void testLauncherIconErrors() throws Exception {
    // This test has no outer try, so any unexpected exception propagates and fails it directly.
    File devicesXml = new File(ResourceTests.class.getResource("devices.xml").toURI()); 
    File projectInfoXml =  new File(PermissionManager.class.getResource("projectInfo.xml").toURI()); 
    DocumentParser parser = new DocumentParser(devicesXml);
    URL url = this.getClass().getResource("launcher_icon.xml");
    File file = new File(url.toURI());
    Device device = DeviceManager.instance(devicesXml).getDevice("square_watch_sim");
    parser.parse(file, device);
    if (parser.getErrors().size() > 0) {
      for (String err : parser.getErrors()) {
        System.err.println(err);
      }
      Assert.fail ("Resource compiler errors"); 
    }
    List<Resource> resources = parser.getResources(device);
    // Reading a manifest with a bad icon id must throw ManifestException. The Assert.fail inside
    // raises an AssertionError, which this catch does not intercept.
    try {
      Compiler c = new Compiler(false);
      URL manifestUrl = getClass().getResource("manifest_bad_icon_id.xml");
      c.readManifestFile(manifestUrl.toURI().getPath(), device, projectInfoXml);
      Assert.fail("Bad launcher icon pattern not caught.");
    }
    catch (ManifestException ex) {
    }
    
    // The same device's resources are deliberately not added to this compiler. Resolving the app
    // name and launcher icon must therefore fail during assembly with the two messages checked
    // below.
    Compiler c = new Compiler(false);
    URL manifestUrl = getClass().getResource("manifest_icon.xml");
    c.readManifestFile(manifestUrl.toURI().getPath(), device, projectInfoXml);
    
    InputStream is = getClass().getResourceAsStream("api.db");
    c.readApiDb(is, false);
    
    InputStream f = getClass().getResourceAsStream("testNaN.mc");
    c.processFile("testNaN.mc", f, false);
    c.buildInitializers();
    c.assemble(false);
    boolean foundStringSymbolNotFound = false;
    boolean foundBitmapSymbolNotFound = false;
    if (c.getErrors().size() > 0) {
      for (String err : c.getErrors()) {
        if (err.contains("Unable to resolve app name. Check the manifest file.")) {
          foundStringSymbolNotFound = true;
        }
        else if (err.contains("Unable to resolve launcher icon. Check the manifest file.")) {
          foundBitmapSymbolNotFound = true;
        }
      }
    }
    assertTrue("Missing app name string not detected.", foundStringSymbolNotFound);
    assertTrue("Missing launcher icon bitmap not detected.", foundBitmapSymbolNotFound);
    
    // Now, add the symbols in.
    c = new Compiler(false);
    manifestUrl = getClass().getResource("manifest_icon.xml");
    c.readManifestFile(manifestUrl.toURI().getPath(), device, projectInfoXml);
    c.addResources(resources);
    
    // Missing icon should warn, but not error.
    c = new Compiler(false);
    manifestUrl = getClass().getResource("manifest_no_icon.xml");
    try {
      c.readManifestFile(manifestUrl.toURI().getPath(), device, projectInfoXml);
      int warningCount = c.getWarnings().size();
      assertTrue("Launcher icon missing warning not detected.", warningCount > 0);
      if (warningCount > 0) {
        // i counts warnings seen before the expected one; reaching warningCount means none
        // matched.
        int i = 0;
        for (String warning : c.getWarnings()) {
          if (warning.contains("Future versions of the SDK may not support default launcher icons.")) {
            break;
          }
          ++i;
        }
        if (i == warningCount) {
          Assert.fail("Launcher icon missing warning not detected.");
        }
      } 
    }
    catch (ManifestException ex) {
      Assert.fail("Failed setting default icon: " + ex.getMessage());
    }
  }

  @Test
  public void testSymbolTable() {
    try {   
      // Unlike the other cases, this compiler is built with true. Exceptions here are only
      // printed, so this test fails only on an Error such as a failed assertion.
      Compiler c = new Compiler(true);
     
      InputStream is = getClass().getResourceAsStream("api.db");
      c.readApiDb(is, false);
      
      InputStream f = getClass().getResourceAsStream("symbols.mc");
      c.processFile("symbols.mc", f, false);
      c.buildInitializers();
      // An empty resource list is added after the initializers are built and before output is
      // written.
      c.addResources(new ArrayList<Resource>());
      c.output(System.out);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Test
  public void testTryCatch() throws Exception {
    // Compiles a file containing try and catch blocks and requires it to produce no errors.
    genericTest("trycatch.mc");
  }

  @Test
  public void testExponents() throws Exception {
    // Compiles a file containing floating-point exponent literals and requires it to produce no
    // errors.
    genericTest("floatExponents.mc");
  }
}
