package com.garmin.monkeybrains.resourcecompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmin.connectiq.common.prgreader.PrgReader;
import com.garmin.monkeybrains.ApiBuildEntry;
import com.garmin.monkeybrains.Monkeybrains;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An app with a bitmap, a font, strings, a layout, a menu, a settings property and a FIT
 * contribution, compiled by monkeyc against the stand-in SDK (laid out as stubs/sdk/make-sdk.sh
 * does), then its resources read back from the .prg.
 */
public class AppResourcesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private File sdk() throws Exception {
		File sdk = tmp.newFolder("sdk");
		Path stubs = Paths.get("stubs", "sdk");
		File api = new File(sdk, "api");
		File bin = new File(sdk, "bin");
		File device = new File(sdk, "devices/standin");
		api.mkdirs();
		bin.mkdirs();
		device.mkdirs();
		Files.copy(stubs.resolve("devices/standin/compiler.json"), device.toPath().resolve("compiler.json"));
		Files.copy(stubs.resolve("api/Toybox.mc"), api.toPath().resolve("Toybox.mc"));
		Files.copy(stubs.resolve("api/version.txt"), api.toPath().resolve("version.txt"));
		try (InputStream in = Monkeybrains.class.getResourceAsStream("compilerInfo.xml")) {
			Files.copy(in, bin.toPath().resolve("compilerInfo.xml"));
		}
		try (InputStream in = Monkeybrains.class.getResourceAsStream("manifest/projectInfo.xml")) {
			Files.copy(in, bin.toPath().resolve("projectInfo.xml"));
		}
		File symbols = new File(api, "symbols.db");
		write(symbols, "globals 1 1.0.0 p\n<valyrian> 2 1.0.0 p\n<eng> 3 1.0.0 p\n<deu> 4 1.0.0 p\n");
		String[] args = { "-s", symbols.getPath(), "-y", new File(api, "version.txt").getPath(), "-o", bin.getPath(),
				"-k", "-l", "1", "-i", new File(api, "Toybox.mc").getPath() };
		assertEquals(0, ApiBuildEntry.simpleMain(args, System.out, System.err));
		String db = new String(Files.readAllBytes(symbols.toPath()), StandardCharsets.UTF_8)
				.replaceAll("(?m)^Strings \\d+ ", "Strings 8388770 ")
				.replaceAll("(?m)^Drawables \\d+ ", "Drawables 8388771 ")
				.replaceAll("(?m)^Fonts \\d+ ", "Fonts 8388772 ");
		write(symbols, db);
		assertEquals(0, ApiBuildEntry.simpleMain(args, System.out, System.err));
		return sdk;
	}

	private File app() throws Exception {
		File app = tmp.newFolder("app");
		write(new File(app, "monkey.jungle"), "project.manifest = manifest.xml\n");
		write(new File(app, "manifest.xml"), "<iq:manifest version=\"3\" xmlns:iq=\"http://www.garmin.com/xml/connectiq\">"
				+ "<iq:application id=\"5e1a3b7c9d2f4a6b8c0d1e2f3a4b5c6d\" type=\"watch-app\" name=\"@Strings.AppName\" entry=\"App\""
				+ " launcherIcon=\"@Drawables.LauncherIcon\" minApiLevel=\"3.0.0\">"
				+ "<iq:products><iq:product id=\"standin\"/></iq:products><iq:permissions/>"
				+ "<iq:languages><iq:language>eng</iq:language></iq:languages><iq:barrels/></iq:application></iq:manifest>");
		write(new File(app, "source/App.mc"), "using Toybox.Application;\nusing Toybox.WatchUi;\n"
				+ "class MainView extends WatchUi.View {\n function initialize() { View.initialize(); }\n"
				+ " function onLayout(dc) { Rez.Layouts.MainLayout(dc); }\n}\n"
				+ "class App extends Application.AppBase {\n function initialize() { AppBase.initialize(); }\n"
				+ " function getInitialView() { return [new MainView(), new Rez.Menus.MainMenu()]; }\n}\n");
		write(new File(app, "resources/strings.xml"), "<strings><string id=\"AppName\">Sample</string>"
				+ "<string id=\"Hello\">Hello</string></strings>");
		BufferedImage icon = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = icon.createGraphics();
		g.setColor(Color.RED);
		g.fillOval(4, 4, 32, 32);
		g.dispose();
		ImageIO.write(icon, "png", new File(app, "resources/icon.png"));
		for (String name : new String[] { "digits.fnt", "digits_0.png" }) {
			Files.copy(Paths.get("examples", "fontbuilder", name), app.toPath().resolve("resources/" + name), StandardCopyOption.REPLACE_EXISTING);
		}
		write(new File(app, "resources/resources.xml"), "<resources>"
				+ "<drawables><bitmap id=\"LauncherIcon\" filename=\"icon.png\"/></drawables>"
				+ "<fonts><font id=\"Digits\" filename=\"digits.fnt\"/></fonts>"
				+ "<layouts><layout id=\"MainLayout\"><label x=\"center\" y=\"20\" text=\"@Strings.Hello\" font=\"@Fonts.Digits\"/>"
				+ "<bitmap id=\"Logo\" x=\"center\" y=\"center\" filename=\"icon.png\"/></layout></layouts>"
				+ "<menus><menu id=\"MainMenu\" title=\"@Strings.AppName\"><menu-item id=\"hello\" label=\"@Strings.Hello\"/></menu></menus>"
				+ "<properties><property id=\"Speed\" type=\"number\">5</property></properties>"
				+ "<settings><setting propertyKey=\"@Properties.Speed\" title=\"@Strings.Hello\"><settingConfig type=\"numeric\" min=\"0\" max=\"10\"/></setting></settings>"
				+ "<fitContributions><fitField id=\"0\" displayInChart=\"true\" sortOrder=\"0\" precision=\"1\" chartTitle=\"@Strings.Hello\""
				+ " dataLabel=\"@Strings.Hello\" unitLabel=\"@Strings.AppName\" fillColor=\"#FF0000\"/></fitContributions>"
				+ "</resources>");
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(4096);
		Files.write(new File(app, "key.der").toPath(), keys.generateKeyPair().getPrivate().getEncoded());
		return app;
	}

	@Test
	public void compilesAnAppWithResourcesAndReadsThemBack() throws Exception {
		String previous = System.getProperty(Monkeybrains.SDK_PROPERTY);
		File app;
		try {
			System.setProperty(Monkeybrains.SDK_PROPERTY, sdk().getPath());
			app = app();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int code = Monkeybrains.simpleMain(new String[] { "-f", new File(app, "monkey.jungle").getPath(),
					"-o", new File(app, "out/app.prg").getPath(), "-d", "standin", "-y", new File(app, "key.der").getPath() },
					new PrintStream(out, true), new PrintStream(out, true));
			assertEquals(out.toString(), 0, code);
		} finally {
			if (previous == null) {
				System.clearProperty(Monkeybrains.SDK_PROPERTY);
			} else {
				System.setProperty(Monkeybrains.SDK_PROPERTY, previous);
			}
		}

		PrgReader reader = new PrgReader(new DataInputStream(new FileInputStream(new File(app, "out/app.prg"))));
		reader.parse(Arrays.asList(PrgReader.PrgSectionType.values()));
		StringWriter text = new StringWriter();
		reader.write(new PrintWriter(text, true));
		String prg = text.toString();
		String resources = prg.substring(prg.indexOf("RESOURCES\n"), prg.indexOf("\nEXCEPTIONS"));
		assertTrue(resources, resources.contains(" STRING \"Sample\";") && resources.contains(" STRING \"Hello\";"));
		// the font: its marker, line height 15 and ascent 12, then 11 glyphs (10 digits and the missing-glyph box)
		assertTrue(resources, resources.contains("0x00 0x00 0xF2 0x3B 0x00 0x00 0x00 0x0F 0x00 0x00 0x00 0x0C"));
		assertTrue(resources, resources.contains("0x00 0x00 0x00 0x0B"));
		// two bitmaps (the launcher icon and the layout's), each 40x40
		assertEquals(resources, 2, resources.split("0x00 0x28 0x00 0x28", -1).length - 1);
		// the settings property and its default
		String settings = prg.substring(prg.indexOf("SETTINGS\n"));
		assertTrue(settings, settings.contains("0x53 0x70 0x65 0x65 0x64"));

		String fit = new String(Files.readAllBytes(new File(app, "out/app-fit_contributions.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(fit, fit.contains("\"fill-color\" : \"rgba(255, 0, 0, 1.0)\""));
		String json = new String(Files.readAllBytes(new File(app, "out/app-settings.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(json, json.contains("\"key\" : \"Speed\""));
	}
}
