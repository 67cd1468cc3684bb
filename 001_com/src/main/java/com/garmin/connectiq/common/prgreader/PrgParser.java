/*
 * Reads a PRG stream as a run of sections, each preceded by a 4-byte sentinel and a 4-byte length
 * read big-endian by readInt. Sections of the chosen Section kind are built, given their own bytes
 * wrapped in a ByteBuffer along with the visitor and a shared PrgContext made from optional debug
 * XML, and kept in read order. write then prints the kept sections with that same context. The
 * header is always parsed but is printed only for HEADER or ALL, and CLEAN selects the program
 * sections and leaves out signatures, entry points, app unlock and string resource symbols.
 */
package com.garmin.connectiq.common.prgreader;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.appstoresignature.AppStoreSignatureBlock;
import com.garmin.connectiq.common.prgreader.appunlock.AppUnlock;
import com.garmin.connectiq.common.prgreader.classimport.ClassImport;
import com.garmin.connectiq.common.prgreader.code.Code;
import com.garmin.connectiq.common.prgreader.data.Data;
import com.garmin.connectiq.common.prgreader.developersignature.DeveloperSignatureBlock;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoints;
import com.garmin.connectiq.common.prgreader.exceptions.Exceptions;
import com.garmin.connectiq.common.prgreader.header.Header;
import com.garmin.connectiq.common.prgreader.pctolinenumber.PCtoLineNumber;
import com.garmin.connectiq.common.prgreader.permissions.Permissions;
import com.garmin.connectiq.common.prgreader.resourceblock.ResourceBlock;
import com.garmin.connectiq.common.prgreader.settings.Settings;
import com.garmin.connectiq.common.prgreader.stringresourcesymboltable.StringResourceSymbolTable;
import com.garmin.connectiq.common.prgreader.symbol.Symbol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PrgParser implements IPrgParser
{
	/**
	 * One sentinel int plus one length int.
	 */
	private static final int MINIMUM_BYTES_PER_SECTION = 8;

	/**
	 * Stays null until parse runs, so write and getPrgSections need a parse call first; each parse
	 * call replaces the list.
	 */
	private ArrayList<IPrgSection> mPrgSections;

	/**
	 * Made once in the constructor and handed to every section on both parse and write, so
	 * sections see the same debug information.
	 */
	private PrgContext mPrgContext;

	private Section mSection;

	public enum Section {
		ALL,
		CLEAN,
		ENTRY_POINTS,
		HEADER,
		CODE,
		DATA,
		PC_TO_LINE_NUM,
		CLASS_IMPORT,
		PERMISSIONS,
		EXCEPTIONS,
		SYMBOLS,
		SETTINGS,
		APP_UNLOCK,
		RESOURCE_BLOCK,
		APP_STORE_SIGNATURE_BLOCK,
		DEVELOPER_SIGNATURE_BLOCK,
		STRING_RESOURCE_SYMBOLS
	};

	public PrgParser()
	{
		// Selects every recognised section, with no debug information.
		this(null, Section.ALL);
	}

	/**
	 * Construct for the given section, without debug information.
	 *
	 * @param section the section to parse
	 */
	public PrgParser(Section section)
	{
		this(null, section);
	}

	/**
	 * Construct with debug information.
	 *
	 * @param debugXml the parsed debug information
	 * @param section the section to parse
	 */
	public PrgParser(DebugXml debugXml, Section section)
	{
		mPrgContext = new PrgContext(debugXml);
		mSection = section;
	}

	@Override
	public void parse(DataInputStream inputStream, IPrgVisitor visitor) throws IOException, Code.UnknownOpcodeError
	{
		// Instantiate PRG file sections
		mPrgSections = new ArrayList<IPrgSection>();
		// Trailing data shorter than 8 bytes, as reported by available(), ends the loop and is
		// left unread.
		while (inputStream.available() >= MINIMUM_BYTES_PER_SECTION) {
			int sentinel = inputStream.readInt();
			int length = inputStream.readInt();

			// Each section starts with a sentinel and its length; unselected sections are skipped
			IPrgSection iPrgSection = null;
			// Example: with Section.CODE, a 0xC0DEBABE section becomes a Code and a 0xD000D000
			// section becomes a Header, and all other sections are skipped by their length.
			switch (sentinel) {
				case 0xBAADA555:
					if (mSection.equals(Section.STRING_RESOURCE_SYMBOLS) || mSection.equals(Section.ALL)) {
						iPrgSection = new StringResourceSymbolTable();
					}
					break;
				case 0xC0DE7AB1:
					if (mSection.equals(Section.PC_TO_LINE_NUM) || mSection.equals(Section.ALL) || mSection.equals(Section.CLEAN)) {
						iPrgSection = new PCtoLineNumber();
					}
					break;
				case 0xC0DEBABE:
					if (mSection.equals(Section.CODE) || mSection.equals(Section.ALL) || mSection.equals(Section.CLEAN)) {
						iPrgSection = new Code();
					}
					break;
				case 0xC1A557B1:
					if (mSection.equals(Section.CLASS_IMPORT) || mSection.equals(Section.ALL) || mSection.equals(Section.CLEAN)) {
						iPrgSection = new ClassImport();
					}
					break;
				// Not gated on mSection, so the header is parsed for every selection; write
				// filters it out later.
				case 0xD000D000:
					iPrgSection = new Header();
					break;
				case 0xD011AAA5:
					if (mSection.equals(Section.APP_UNLOCK) || mSection.equals(Section.ALL)) {
						iPrgSection = new AppUnlock();
					}
					break;
				case 0xDA7ABABE:
					if (mSection.equals(Section.DATA) || mSection.equals(Section.ALL) || mSection.equals(Section.CLEAN)) {
						iPrgSection = new Data();
					}
					break;
				case 0xE1C0DE12:
					if (mSection.equals(Section.DEVELOPER_SIGNATURE_BLOCK) || mSection.equals(Section.ALL)) {
						iPrgSection = new DeveloperSignatureBlock();
					}
					break;
				case 0xF00D600D:
					if (mSection.equals(Section.RESOURCE_BLOCK) || mSection.equals(Section.ALL) || mSection.equals(Section.CLEAN)) {
						iPrgSection = new ResourceBlock();
					}
					break;
				case 0x00005161:
					if (mSection.equals(Section.APP_STORE_SIGNATURE_BLOCK) || mSection.equals(Section.ALL)) {
						iPrgSection = new AppStoreSignatureBlock();
					}
					break;
				case 0x0ECE7105:
					if (mSection.equals(Section.EXCEPTIONS) || mSection.equals(Section.ALL) || mSection.equals(Section.CLEAN)) {
						iPrgSection = new Exceptions();
					}
					break;
				case 0x5717B015:
					if (mSection.equals(Section.SYMBOLS) || mSection.equals(Section.ALL) || mSection.equals(Section.CLEAN)) {
						iPrgSection = new Symbol();
					}
					break;
				case 0x5E771465:
					if (mSection.equals(Section.SETTINGS) || mSection.equals(Section.ALL) || mSection.equals(Section.CLEAN)) {
						iPrgSection = new Settings();
					}
					break;
				case 0x6000DB01:
					if (mSection.equals(Section.PERMISSIONS) || mSection.equals(Section.ALL) || mSection.equals(Section.CLEAN)) {
						iPrgSection = new Permissions();
					}
					break;
				case 0x6060C0DE:
					if (mSection.equals(Section.ENTRY_POINTS) || mSection.equals(Section.ALL)) {
						iPrgSection = new EntryPoints();
					}
					break;
				// Unrecognised sentinels are skipped like unselected sections, using their length.
				default:
					iPrgSection = null;
					break;
			}

			if (iPrgSection != null) {
				// Checked only for sections that will be parsed. For example, a length of 100 with
				// 40 bytes available throws before any buffer is allocated.
				if (length < 0 || length > inputStream.available()) {
					throw new IOException("Invalid section length: " + length);
				}
				// Copying just this section's bytes keeps a section parser from reading into the
				// next section.
				byte[] output = new byte[length];
				inputStream.read(output);
				iPrgSection.parse(ByteBuffer.wrap(output), visitor, mPrgContext);
				mPrgSections.add(iPrgSection);
			} else {
				inputStream.skipBytes(length);
			}
		}
	}

	/**
	 * 	Writes prg contents to PrintWriter
	 * 
	 * @param pw -PrintWriter
	 */
	public void write(PrintWriter pw) {
		// Sections are printed in the order they appeared in the stream.
		for(IPrgSection section:mPrgSections){
			// A header kept because every selection parses it is printed only when HEADER or ALL
			// was asked for.
			if(section instanceof Header && !mSection.equals(Section.HEADER) && !mSection.equals(Section.ALL))
				continue;
			section.write(pw, mPrgContext);
		}
		
		// PrintWriter hides I/O errors, so checkError, which also flushes, is the only way to
		// learn of them. The writer is closed even on failure before the error is thrown, so the
		// caller cannot reuse it.
		boolean failed = pw.checkError();
		pw.close();
		if (failed) {
			throw new UncheckedIOException(new IOException("Failed to write PRG contents"));
		}
	}

	/**
	 * @return the prgSections
	 */
	public ArrayList<IPrgSection> getPrgSections() {
		// Returns the parser's own list rather than a copy, so changes made by callers affect
		// later write calls.
		return mPrgSections;
	}


}
