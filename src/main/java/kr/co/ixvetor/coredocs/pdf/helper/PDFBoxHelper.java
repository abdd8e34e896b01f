/*
 * Static helpers around PDFBox form fields and annotations. They collect a terminal field's widget
 * annotations, reach normal appearance streams and their state names, compare old and new property
 * values, gather image XObjects reachable through nested form XObject resources, write
 * content-stream text, and parse a default-appearance string. Many lookups read the
 * isNeedToBeUpdated flag of each COS object they touch before a PDFBox getter or constructor runs,
 * then set it back afterward, so merely reading a document does not change which objects are
 * marked as updated. The methods share no state besides the logger and can be called in any order.
 */
package kr.co.ixvetor.coredocs.pdf.helper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

@Slf4j
public class PDFBoxHelper {

	/**
	 * A null or non-terminal field yields an empty list, because instanceof is false for both.
	 * When Kids is missing or empty, the field dictionary is itself the merged widget. Otherwise
	 * each dictionary kid becomes one widget, and non-dictionary kids are skipped, so the list can
	 * be shorter than Kids.
	 */
	public static <T extends PDField> List<PDAnnotationWidget> getWidgets(T pdField) {
		List<PDAnnotationWidget> pdWidgetList = new ArrayList<PDAnnotationWidget>();

		if ((pdField instanceof PDTerminalField) == false) {
			return pdWidgetList;
		}

		COSDictionary cosTerminalFieldDictionary = pdField.getCOSObject();

		COSArray cosKidsArray = cosTerminalFieldDictionary.getCOSArray(COSName.KIDS);
		if (cosKidsArray == null) {
			// Child items do not exist
			boolean needToBeUpdated = cosTerminalFieldDictionary.isNeedToBeUpdated();
			pdWidgetList.add(new PDAnnotationWidget(cosTerminalFieldDictionary));
			cosTerminalFieldDictionary.setNeedToBeUpdated(needToBeUpdated);
		}
		else {
			if (cosKidsArray.size() == 0) {
				// Child items do not exist
				boolean needToBeUpdated = cosTerminalFieldDictionary.isNeedToBeUpdated();
				pdWidgetList.add(new PDAnnotationWidget(cosTerminalFieldDictionary));
				cosTerminalFieldDictionary.setNeedToBeUpdated(needToBeUpdated);
			}
			else {
				for (int i = 0; i < cosKidsArray.size(); i++) {
					// getObject resolves indirect references, so kids stored as references still
					// reach the instanceof test as dictionaries.
					COSBase cosKidBase = cosKidsArray.getObject(i);
					if (cosKidBase instanceof COSDictionary) {
						COSDictionary cosKidDictionary = (COSDictionary) cosKidBase;
						boolean needToBeUpdated = cosKidDictionary.isNeedToBeUpdated();
						pdWidgetList.add(new PDAnnotationWidget(cosKidDictionary));
						cosKidDictionary.setNeedToBeUpdated(needToBeUpdated);
					}
				}
			}
		}

		return pdWidgetList;
	}

	/**
	 * A null dictionary gives null. Otherwise only the normal (N) appearance is consulted;
	 * rollover and down appearances are ignored.
	 */
	public static PDAppearanceStream getAppearanceStream(PDAppearanceDictionary pdAppearanceDictionary) {
		if (pdAppearanceDictionary == null) {
			return null;
		}
		return getAppearanceStream(pdAppearanceDictionary.getNormalAppearance());
	}

	/**
	 * Returns the stream only when the entry is a single stream. An IllegalStateException from
	 * getAppearanceStream is swallowed and yields null, so callers must treat null as "no single
	 * stream". The entry dictionary's flag is restored whether or not the getter succeeded.
	 */
	public static PDAppearanceStream getAppearanceStream(PDAppearanceEntry pdAppearanceEntry) {
		if (pdAppearanceEntry == null) {
			return null;
		}

		COSDictionary cosDictionary = pdAppearanceEntry.getCOSObject();

		boolean isNeedToBeUpdated = cosDictionary.isNeedToBeUpdated();
		PDAppearanceStream pdAppearanceStream = null;
		try { pdAppearanceStream = pdAppearanceEntry.getAppearanceStream();} catch (IllegalStateException e) {}
		cosDictionary.setNeedToBeUpdated(isNeedToBeUpdated);

		return pdAppearanceStream;
	}

	/**
	 * A null entry gives null, while an entry that is not a subdictionary gives an empty mutable
	 * map. Callers must therefore handle both results. In the subdictionary case, each state
	 * stream's flag is recorded before PDFBox builds the map and restored afterward.
	 */
	public static Map<COSName, PDAppearanceStream> getSubDictionary(PDAppearanceEntry pdAppearanceEntry) {
		if (pdAppearanceEntry == null) {
			return null;
		}

		if (pdAppearanceEntry.isSubDictionary() == false) {
			return new HashMap<COSName, PDAppearanceStream>();
		}

		COSDictionary cosDictionary = pdAppearanceEntry.getCOSObject();

		// Keys whose value is not a stream are left out here, and the restore loop skips the same
		// keys, so each restore finds a recorded value.
		HashMap<COSName, Boolean> isNeedToBeUpdatedMap = new HashMap<COSName, Boolean>();
		for (COSName key : cosDictionary.keySet()) {
			COSStream cosStream = cosDictionary.getCOSStream(key);
			if (cosStream == null) {
				continue;
			}
			isNeedToBeUpdatedMap.put(key, cosStream.isNeedToBeUpdated());
		}

		Map<COSName, PDAppearanceStream> subDictionary = pdAppearanceEntry.getSubDictionary();

		for (COSName key : cosDictionary.keySet()) {
			COSStream cosStream = cosDictionary.getCOSStream(key);
			if (cosStream == null) {
				continue;
			}
			cosStream.setNeedToBeUpdated(isNeedToBeUpdatedMap.get(key));
		}

		return subDictionary;
	}

	/**
	 * Collects the names under the normal appearance subdictionary whose values are streams, in
	 * the dictionary's key order. A null annotation, a missing AP or N, or an N that is a single
	 * stream all give an empty list. For example, an N holding streams under two names yields
	 * those two names.
	 */
	public static <T extends PDAnnotation> List<String> getAppearanceStateKeys(T pdAnnotation) {
		List<String> stateKeyList = new ArrayList<String>();

		if (pdAnnotation == null) {
			return stateKeyList;
		}

		PDAppearanceDictionary pdAppearanceDictionary = pdAnnotation.getAppearance();
		if (pdAppearanceDictionary == null) {
			return stateKeyList;
		}

		PDAppearanceEntry pdAppearanceEntry = pdAppearanceDictionary.getNormalAppearance();
		if (pdAppearanceEntry == null) {
			return stateKeyList;
		}

		if (pdAppearanceEntry.isSubDictionary() == false) {
			return stateKeyList;
		}

		COSDictionary cosNormalAppearanceDictionary = pdAppearanceEntry.getCOSObject();

		for (COSName key : cosNormalAppearanceDictionary.keySet()) {
			if (cosNormalAppearanceDictionary.getCOSStream(key) == null) {
				continue;
			}
			stateKeyList.add(key.getName());
		}

		return stateKeyList;
	}

	/**
	 * When old is null, the result is "changed" only if new is non-null, so two nulls count as
	 * unchanged. The other overloads follow the same null rule.
	 */
	public static boolean checkChanged(String oldValue, String newValue) {
		if (oldValue == null) {
			return newValue != null;
		}
		return !oldValue.equals(newValue);
	}

	/**
	 * Compares the COSName's string form with the plain string. For example, COSName Off against
	 * "Off" gives false.
	 */
	public static boolean checkChanged(COSName oldValue, String newValue) {
		if (oldValue == null) {
			return newValue != null;
		}
		return !oldValue.getName().equals(newValue);
	}

	/**
	 * Primitives cannot be null, so plain inequality is enough here.
	 */
	public static boolean checkChanged(boolean oldValue, boolean newValue) {
		return oldValue != newValue;
	}

	public static boolean checkChanged(float[] oldValue, float[] newValue) {
		// Arrays.equals treats two null arrays as equal and compares floats by their bit patterns.
		// So NaN matches NaN, while 0.0 and -0.0 differ.
		return !Arrays.equals(oldValue, newValue);
	}

	/**
	 * Equality depends on the equals method of the color space object.
	 */
	public static boolean checkChanged(PDColorSpace oldValue, PDColorSpace newValue) {
		if (oldValue == null) {
			return newValue != null;
		}
		return !oldValue.equals(newValue);
	}

	/**
	 * Components are compared before the color space. For example, components [1, 0, 0] in two
	 * different color spaces still count as changed through the second test.
	 */
	public static boolean checkChanged(PDColor oldValue, PDColor newValue) {
		if (oldValue == null) {
			return newValue != null;
		}
		else if (newValue == null) {
			return true;
		}

		if (checkChanged(oldValue.getComponents(), newValue.getComponents())) {
			return true;
		}
		else if (checkChanged(oldValue.getColorSpace(), newValue.getColorSpace())) {
			return true;
		}

		return false;
	}

	/**
	 * Only width and height are compared, and position is ignored. For example, (0,0)-(100,20)
	 * against (10,10)-(110,30) are both 100 by 20, so the result is false.
	 */
	public static boolean checkBBoxChanged(PDRectangle oldValue, PDRectangle newValue) {
		if (oldValue == null) {
			return newValue != null;
		}
		else if (newValue == null) {
			return true;
		}

		if (oldValue.getWidth() != newValue.getWidth()) {
			return true;
		}
		else if (oldValue.getHeight() != newValue.getHeight()) {
			return true;
		}

		return false;
	}

	/**
	 * Gives null, not an empty map, when the annotation is null or its normal appearance is not a
	 * single stream. Subdictionary appearances are therefore not searched.
	 */
	public static HashMap<COSName, PDImageXObject> findImageXObject(PDAnnotation pdAnnotation) {
		if (pdAnnotation == null) {
			return null;
		}

		PDAppearanceStream appearanceStream = getAppearanceStream(pdAnnotation.getAppearance());
		if (appearanceStream == null) {
			return null;
		}

		PDResources normalAppearanceResources = appearanceStream.getResources();
		return findImageXObject(normalAppearanceResources);
	}

	public static HashMap<COSName, PDImageXObject> findImageXObject(PDResources pdResources) {
		if (pdResources == null) {
			return null;
		}
		// The identity-based set compares references. A resources dictionary reached twice through
		// shared or cyclic form XObjects is walked only once, which ends the recursion.
		return findImageXObject(pdResources, Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	/**
	 * Walks one resources dictionary. Image XObjects are keyed by the name they have in the
	 * resources that hold them, and form XObjects are descended into through their own resources.
	 */
	private static HashMap<COSName, PDImageXObject> findImageXObject(PDResources pdResources, Set<COSDictionary> visitedResources) {
		HashMap<COSName, PDImageXObject> foundImageXObjectMap = new HashMap<COSName, PDImageXObject>();

		// add returns false for an already-visited dictionary, which is then contributed as an
		// empty result.
		if (visitedResources.add(pdResources.getCOSObject()) == false) {
			return foundImageXObjectMap;
		}

		for (COSName xObjectName : pdResources.getXObjectNames()) {
			boolean cosXObjectItemNeedToBeUpdated = false;
			boolean cosXObjectItemStreamNeedToBeUpdated = false;

			// Flags are recorded only when the XObject entry is an indirect COSObject. Direct
			// entries are neither recorded nor restored around getXObject.
			COSDictionary cosXObjectDictionary = pdResources.getCOSObject().getCOSDictionary(COSName.XOBJECT);
			COSBase cosXObjectItemBase = null;
			COSObject cosXObjectItem = null;
			COSStream cosXObjectItemStream = null;
			if (cosXObjectDictionary != null) {
				cosXObjectItemBase = cosXObjectDictionary.getItem(xObjectName);
				if (cosXObjectItemBase instanceof COSObject) {
					cosXObjectItem = (COSObject) cosXObjectItemBase;
					cosXObjectItemNeedToBeUpdated = cosXObjectItem.isNeedToBeUpdated();
					cosXObjectItemStream = cosXObjectDictionary.getCOSStream(xObjectName);
					if (cosXObjectItemStream != null) {
						cosXObjectItemStreamNeedToBeUpdated = cosXObjectItemStream.isNeedToBeUpdated();
					}
				}
			}

			PDXObject pdXObject = null;
			// A failing load is logged and leaves pdXObject null, so that name is skipped after
			// the flags are restored.
			try { pdXObject = pdResources.getXObject(xObjectName);} catch (IOException e) { log.error("getXObject", e); }

			if (cosXObjectItem != null) {
				cosXObjectItem.setNeedToBeUpdated(cosXObjectItemNeedToBeUpdated);
			}
			if (cosXObjectItemStream != null) {
				cosXObjectItemStream.setNeedToBeUpdated(cosXObjectItemStreamNeedToBeUpdated);
			}

			if (pdXObject instanceof PDFormXObject) {
				PDFormXObject pdFormXObject = (PDFormXObject) pdXObject;
				PDResources pdFormXObjectResources = pdFormXObject.getResources();
				// A form without resources adds nothing. The continue also skips the image test,
				// which a form would not pass anyway.
				if (pdFormXObjectResources == null) {
					continue;
				}
				// Maps are merged by name. An image in a nested form overwrites an earlier entry
				// with the same name, even if it is a different image.
				foundImageXObjectMap.putAll(findImageXObject(pdFormXObjectResources, visitedResources));
			}
			if (pdXObject instanceof PDImageXObject) {
				foundImageXObjectMap.put(xObjectName, (PDImageXObject) pdXObject);
			}
		}

		return foundImageXObjectMap;
	}

	/**
	 * defaultWidth is used only when the widget has no border style dictionary at all. Otherwise
	 * the value comes from that dictionary's getter.
	 */
	public static float getBorderWidth(PDAnnotationWidget pdAnnotationWidget, float defaultWidth) {
		PDBorderStyleDictionary borderStyle = pdAnnotationWidget.getBorderStyle();
		if (borderStyle == null) {
			return defaultWidth;
		}
		return borderStyle.getWidth();
	}

	public static void writeCommand(PDFormXObject pdFormXObject, String command) throws IOException {
		// Wraps the form's COS stream as an appearance stream, so both types share one write path.
		writeCommand(new PDAppearanceStream(pdFormXObject.getCOSObject()), command);
	}

	public static void writeCommand(PDAppearanceStream pdAppearanceStream, String command) throws IOException {
		writeCommand(pdAppearanceStream.getStream(), command);
	}

	public static void writeCommand(PDStream pdStream, String command) throws IOException {
		// createOutputStream replaces the stream's previous data with command. Closing the stream
		// through try-with-resources completes the write.
		try (OutputStream outputStream = pdStream.createOutputStream()) {
			writeCommand(outputStream, command);
		}
	}

	public static void writeCommand(OutputStream outputStream, String command) throws IOException {
		// Encodes as UTF-8. ASCII operators come out byte for byte, while any non-ASCII character
		// becomes several bytes in the content stream.
		outputStream.write(command.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the first dictionary element whose string under dictionaryKey equals
	 * dictionaryValue. Null key, null value, or no match all give null. cosArray must be non-null.
	 */
	public static COSDictionary findCOSDictionaryFromCOSArray(COSArray cosArray, String dictionaryKey, String dictionaryValue) {
		if (dictionaryKey == null) {
			return null;
		}
		if (dictionaryValue == null) {
			return null;
		}

		for (int i = 0; i < cosArray.size(); i++) {
			COSBase cosBase = cosArray.getObject(i);
			if (cosBase instanceof COSDictionary) {
				COSDictionary cosDictionary = (COSDictionary) cosBase;
				// getString yields null for a missing or non-string entry. Calling equals on the
				// non-null dictionaryValue turns that case into a plain mismatch.
				if (dictionaryValue.equals(cosDictionary.getString(dictionaryKey))) {
					return cosDictionary;
				}
			}
		}

		return null;
	}

	/**
	 * Logs the flag of the annotation, AP, N and resources dictionaries before and after each
	 * PDFBox access, to show which calls change it. The N flag, and in the subdictionary case each
	 * state stream's flag, are set back as the other helpers do. Logging stops at the first
	 * missing level.
	 */
	public static <T extends PDAnnotation> void debug(T pdAnnotation) {
		if (pdAnnotation == null) {
			return;
		}

		COSDictionary cosPDAnnotationDictionary = pdAnnotation.getCOSObject();
		log.debug("pdAnnotation : " + pdAnnotation);
		log.debug("pdAnnotation > getKey : " + cosPDAnnotationDictionary.getKey());
		log.debug("pdAnnotation > getAnnotationName : " + pdAnnotation.getAnnotationName());
		log.debug("pdAnnotation > isNeedToBeUpdated : " + cosPDAnnotationDictionary.isNeedToBeUpdated());

		COSDictionary cosAPDictionary = cosPDAnnotationDictionary.getCOSDictionary(COSName.AP);
		if (cosAPDictionary == null) {
			log.debug("pdAnnotation > AP is null");
			return;
		}

		log.debug("pdAnnotation > AP > getKey : {}", cosAPDictionary.getKey());
		log.debug("pdAnnotation > AP > isNeedToBeUpdated 1 : {}", cosAPDictionary.isNeedToBeUpdated());
		PDAppearanceDictionary pdAppearance = pdAnnotation.getAppearance();
		log.debug("pdAnnotation > AP > isNeedToBeUpdated 2 : {}", cosAPDictionary.isNeedToBeUpdated());

		COSDictionary cosAPNDictionary = cosAPDictionary.getCOSDictionary(COSName.N);
		if (cosAPNDictionary == null) {
			log.debug("pdAnnotation > AP > N is null");
			return;
		}

		log.debug("pdAnnotation > AP > N > getKey : {}", cosAPNDictionary.getKey());
		log.debug("pdAnnotation > AP > N > isNeedToBeUpdated 1 : {}", cosAPNDictionary.isNeedToBeUpdated());
		log.debug("pdAnnotation > AP > N > getNormalAppearance call");
		PDAppearanceEntry pdNormalAppearance = pdAppearance.getNormalAppearance();
		log.debug("pdAnnotation > AP > N > isNeedToBeUpdated 2 : {}", cosAPNDictionary.isNeedToBeUpdated());

		// Single-stream case: N's flag is saved before getAppearanceStream and restored after it,
		// and the log lines around the restore show its effect.
		if (pdNormalAppearance.isStream()) {
			boolean apnIsNeedToBeUpdated = cosAPNDictionary.isNeedToBeUpdated();

			log.debug("pdAnnotation > AP > N > getAppearanceStream call");
			PDAppearanceStream pdAppearanceStream = pdNormalAppearance.getAppearanceStream();
			log.debug("pdAnnotation > AP > N > isNeedToBeUpdated 3 : {}", cosAPNDictionary.isNeedToBeUpdated());

			log.debug("pdAnnotation > AP > N > setNeedToBeUpdated call");
			cosAPNDictionary.setNeedToBeUpdated(apnIsNeedToBeUpdated);
			log.debug("pdAnnotation > AP > N > isNeedToBeUpdated 4 : {}", cosAPNDictionary.isNeedToBeUpdated());

			COSDictionary cosResourcesDictionary = cosAPNDictionary.getCOSDictionary(COSName.RESOURCES);
			if (cosResourcesDictionary == null) {
				log.debug("pdAnnotation > AP > N > Resources is null");
				return;
			}
			log.debug("pdAnnotation > AP > N > Resource > isNeedToBeUpdated 1 : {}", cosResourcesDictionary.isNeedToBeUpdated());
			pdAppearanceStream.getResources();
			log.debug("pdAnnotation > AP > N > Resource > isNeedToBeUpdated 2 : {}", cosResourcesDictionary.isNeedToBeUpdated());
		}
		else if (pdNormalAppearance.isSubDictionary()) {
			// Subdictionary case: mirrors getSubDictionary, recording each state stream's flag
			// before getSubDictionary and restoring it after, with log lines at each step.
			HashMap<COSName, Boolean> isNeedToBeUpdatedMap = new HashMap<COSName, Boolean>();
			for (COSName key : cosAPNDictionary.keySet()) {
				String keyName = key.getName();
				log.debug("pdAnnotation > AP > N > {} > isNeedToBeUpdated 1 : {}", keyName, cosAPNDictionary.getCOSStream(key).isNeedToBeUpdated());
				isNeedToBeUpdatedMap.put(key, cosAPNDictionary.getCOSStream(key).isNeedToBeUpdated());
			}

			log.debug("pdAnnotation > AP > N > getSubDictionary call");
			Map<COSName, PDAppearanceStream> subDictionary = pdNormalAppearance.getSubDictionary();
			for (COSName key : cosAPNDictionary.keySet()) {
				String keyName = key.getName();
				log.debug("pdAnnotation > AP > N > {} > isNeedToBeUpdated 2 : {}", keyName, cosAPNDictionary.getCOSStream(key).isNeedToBeUpdated());

				log.debug("pdAnnotation > AP > N > {} > setNeedToBeUpdated call", keyName);
				cosAPNDictionary.getCOSStream(key).setNeedToBeUpdated(isNeedToBeUpdatedMap.get(key));
				log.debug("pdAnnotation > AP > N > {} > isNeedToBeUpdated 3 : {}", keyName, cosAPNDictionary.getCOSStream(key).isNeedToBeUpdated());
			}

			// Returns at the first state stream without resources, so the remaining states are not
			// logged.
			for (COSName key : subDictionary.keySet()) {
				String keyName = key.getName();

				PDAppearanceStream pdAppearanceStream = subDictionary.get(key);
				COSDictionary cosAppearanceStreamDictionary = pdAppearanceStream.getCOSObject();
				COSDictionary cosResourcesDictionary = cosAppearanceStreamDictionary.getCOSDictionary(COSName.RESOURCES);
				if (cosResourcesDictionary == null) {
					log.debug("pdAnnotation > AP > N > {} > Resources is null", keyName);
					return;
				}
				log.debug("pdAnnotation > AP > N > {} > Resource > isNeedToBeUpdated 1 : {}", keyName, cosResourcesDictionary.isNeedToBeUpdated());
				log.debug("pdAnnotation > AP > N > {} > getResources call", keyName);
				pdAppearanceStream.getResources();
				log.debug("pdAnnotation > AP > N > {} > Resource > isNeedToBeUpdated 2 : {}", keyName, cosResourcesDictionary.isNeedToBeUpdated());
			}
		}
	}

	/**
	 * Immutable pair holding the font name (without its leading slash) and the whole-number font
	 * size read from a DA string.
	 */
	public static class DefaultAppearance {
		private final String fontName;
		private final int fontSize;

		public DefaultAppearance(String fontName, int fontSize) {
			this.fontName = fontName;
			this.fontSize = fontSize;
		}

		public String getFontName() {
			return this.fontName;
		}
		public int getFontSize() {
			return this.fontSize;
		}
	}

	// Reads the font name and size from the "/Font size Tf" operator of a DA string
	public static DefaultAppearance parseDefaultAppearance(String da, String defaultFontName, int defaultFontSize) {
		// The defaults stay in force when da is null or has no Tf token. For example, "/Helv 12.5
		// Tf 0 g" splits into [/Helv, 12.5, Tf, 0, g], giving the name Helv and the size 12.
		String fontName = defaultFontName;
		int fontSize = defaultFontSize;
		if (da != null) {
			// An empty or blank string trims to "" and splits to [""], so no Tf is found and both
			// defaults are returned.
			String[] tokens = da.trim().split("\\s+");
			for (int i = 0; i < tokens.length; i++) {
				if (!"Tf".equals(tokens[i])) continue;
				// The name is taken only from a token two places before Tf that starts with "/"
				// and has at least one more character, so a bare "/" keeps the default name.
				if (i >= 2 && tokens[i - 2].startsWith("/") && tokens[i - 2].length() > 1) {
					fontName = tokens[i - 2].substring(1);
				}
				if (i >= 1) {
					// The cast truncates toward zero, so 9.9 gives 9 and -2.5 gives -2. An
					// unparsable token keeps the default size.
					try { fontSize = (int) Float.parseFloat(tokens[i - 1]); }
					catch (NumberFormatException e) {}
				}
				// Only the first Tf operator is read; any later one is ignored.
				break;
			}
		}
		return new DefaultAppearance(fontName, fontSize);
	}
}
