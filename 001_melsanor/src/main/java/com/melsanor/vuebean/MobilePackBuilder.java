/*
 * Collects Mobile Pack creation and synchronization settings for the document open in a VueBean
 * and turns them into option objects. The constructor snapshots the bean's resources, its markups,
 * the markups not flagged as original and the properties that have original values. The public
 * add, remove and include methods only toggle flags or store values on those snapshots.
 * createMobilePackOptions, or createMobilePackSyncOptions for a document that is already a
 * package, reads the flags back into an options object. Rendition options are built from the
 * bean's profile when a format is chosen.
 */
package com.melsanor.vuebean;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Pen;
import com.melsanor.core.Property;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.core.ResourceFile;
import com.melsanor.core.VectorConvertOptions;
import com.melsanor.util.Crypto;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class MobilePackBuilder {
	/**
	 * Candidate resources copied from the bean at construction; inclusion is tracked through each
	 * resolved file's excluded flag, not by removing entries.
	 */
	private PAN_RESOURCEINFO[] resourceInfos;
	private MarkupEntry[] markupEntries;
	/**
	 * Entries for properties that carry original values; they are read only by
	 * createMobilePackSyncOptions.
	 */
	private PropertyEntry[] modifiedPropertyEntries;
	/**
	 * Entries for markups whose Original child is absent or not "true". They are separate objects
	 * from markupEntries, so including a markup in one list does not include it in the other.
	 */
	private MarkupEntry[] modifiedMarkupEntries;
	private byte[] password;
	private Date expiryDate;
	private String fileName;
	/**
	 * Null unless includeRendition found TIFF or PDF among the bean's convert formats.
	 */
	private ConvertOptions2D renditionOptions;
	private boolean streamingFileIncluded;
	private boolean mailToRequired;
	private VueBean vueBean;

	MobilePackBuilder(VueBean vueBean) {
		this.vueBean = vueBean;
		initialize();
	}

	private VueBean getVueBean() {
		return this.vueBean;
	}

	/**
	 * Order matters: resources are marked excluded before they are stored, and every markup and
	 * property entry starts with included set to false. Nothing is packed until a caller opts in.
	 */
	private void initialize() {
		this.streamingFileIncluded = false;

		PAN_RESOURCEINFO[] infos = getCandidateResources();
		setResourcesExcluded(infos, true);

		this.resourceInfos = infos;

		Property[] markups = getMarkupProperties();
		this.markupEntries = new MarkupEntry[markups.length];
		for (int i = 0; i < markups.length; i++) {
			this.markupEntries[i] = new MarkupEntry(this, markups[i], false);
		}

		this.renditionOptions = null;
		this.password = null;
		this.fileName = null;

		// The markup list is fetched again here, so these entries wrap the same Property objects
		// as markupEntries but keep their own included flags.
		markups = filterOriginalMarkups(getMarkupProperties());
		this.modifiedMarkupEntries = new MarkupEntry[markups.length];
		for (int i = 0; i < markups.length; i++) {
			this.modifiedMarkupEntries[i] = new MarkupEntry(this, markups[i], false);
		}

		Property[] props = getModifiedProperties();
		this.modifiedPropertyEntries = new PropertyEntry[props.length];
		for (int i = 0; i < props.length; i++)
			this.modifiedPropertyEntries[i] = new PropertyEntry(this, props[i], false);
	}

	/**
	 * Skips resources that are missing, of a type outside isSupportedResourceType, or whose first
	 * resolved file has a size of zero or less. Each kept resource is copied, and its first
	 * resolved file is marked selected.
	 */
	private PAN_RESOURCEINFO[] getCandidateResources() {
		PAN_RESOURCEINFO[] infoState = getVueBean().getResourceInfoState();
		ArrayList list = new ArrayList();
		if (infoState != null) {
			for (int i = 0; i < infoState.length; i++) {

				if ((!infoState[i].isMissing())
						&& isSupportedResourceType(infoState[i].getType())) {
					if (infoState[i].getResolvedFiles()[0].getSize() <= 0L) {
						continue;
					}

					PAN_RESOURCEINFO resource = new PAN_RESOURCEINFO(
							infoState[i]);

					resource.getResolvedFiles()[0].setSelected(true);

					list.add(resource);
				}
			}
		}
		PAN_RESOURCEINFO[] tempArray = new PAN_RESOURCEINFO[list.size()];
		return (PAN_RESOURCEINFO[]) list.toArray(tempArray);
	}

	/**
	 * Accepts exactly the codes 0 through 4; addAllResourcesOfType uses the same check to ignore
	 * other types.
	 */
	private boolean isSupportedResourceType(int type) {
		switch (type) {
		case 2:
		case 0:
		case 4:
		case 1:
		case 3:
			return true;
		}
		return false;
	}

	private void setResourcesExcluded(PAN_RESOURCEINFO[] infos,
			boolean excluded) {
		for (int i = 0; i < infos.length; i++)
			setResourceExcluded(infos[i], excluded);
	}

	private void setResourceExcluded(PAN_RESOURCEINFO info, boolean excluded) {
		ResourceFile[] rfs = info.getResolvedFiles();
		for (int i = 0; i < rfs.length; i++)
			rfs[i].setResourceExcluded(excluded);
	}

	/**
	 * Returns an empty array rather than null when the markup root has no Markup children, so
	 * callers can size arrays from it directly.
	 */
	private Property[] getMarkupProperties() {
		Property root = getVueBean().getMarkupProperty(true);
		Property[] tempArray;
		if ((tempArray = root.getChildrenWithName("Markup")) == null)
			tempArray = new Property[0];
		return tempArray;
	}

	public void includeStreamingFile() {
		this.streamingFileIncluded = true;
	}

	public void includeAllResources() {
		setResourcesExcluded(this.resourceInfos, false);
	}

	public void addAllResourcesOfType(int type) {
		if (!isSupportedResourceType(type))
			return;
		for (int i = 0; i < this.resourceInfos.length; i++)
			if (this.resourceInfos[i].getType() == type)
				setResourceExcluded(this.resourceInfos[i], false);
	}

	public void addResource(String nameOrPath) {
		setResourceSelected(nameOrPath, true);
	}

	/**
	 * A blank or null argument changes nothing. The argument is compared with both the resource
	 * name and the file-name part of its resolved path, and every resource that matches is
	 * toggled, not just the first.
	 */
	private void setResourceSelected(String nameOrPath, boolean selected) {
		if ((nameOrPath == null) || (nameOrPath.trim().equals(""))) {
			return;
		}
		for (int i = 0; i < this.resourceInfos.length; i++) {

			String path = Util.getFileName(this.resourceInfos[i]
					.getResolvedPath());

			if ((nameOrPath.equals(this.resourceInfos[i].getName()))
					|| (nameOrPath.equals(path)))
				setResourceExcluded(this.resourceInfos[i], !selected);
		}
	}

	public void removeResource(String nameOrPath) {
		setResourceSelected(nameOrPath, false);
	}

	public void includeAllMarkups() {
		for (int i = 0; i < this.markupEntries.length; i++)
			this.markupEntries[i].included = true;
	}

	public void addMarkup(String name) {
		setMarkupIncluded(name, true);
	}

	/**
	 * Stops at the first entry whose CSI_DocName value equals the name. Markups without that child
	 * have a null name and can never be matched.
	 */
	private void setMarkupIncluded(String name, boolean included) {
		if ((name == null) || (name.trim().equals(""))) {
			return;
		}
		for (int i = 0; i < this.markupEntries.length; i++) {

			if (name.equals(getMarkupName(this.markupEntries[i].property))) {
				this.markupEntries[i].included = included;
				break;
			}
		}
	}

	private String getMarkupName(Property markup) {
		String name = null;

		Property nameProp = markup.getFirstChildWithName("CSI_DocName");
		if (nameProp != null) {
			name = nameProp.getValue();
		}
		return name;
	}

	public void removeMarkup(String name) {
		setMarkupIncluded(name, false);
	}

	/**
	 * The stored rendition is cleared first, so an unknown, blank or unsupported format leaves no
	 * rendition at all. Formats present in the bean's list other than TIFF or PDF also end up as
	 * null.
	 */
	public void includeRendition(String format) {
		this.renditionOptions = null;

		if ((format == null) || (format.trim().equals(""))) {
			return;
		}
		format = format.trim();

		PAN_Format cf = findConvertFormat(format);

		if (cf == null) {
			return;
		}
		if (format.equalsIgnoreCase("TIFF")) {
			this.renditionOptions = createRasterConvertOptions(cf);
		} else {
			if (!format.equalsIgnoreCase("PDF"))
				return;
			this.renditionOptions = createVectorConvertOptions(cf);
		}
	}

	private PAN_Format findConvertFormat(String format) {
		PAN_Format[] cfs = getVueBean().getConvertFormats();
		PAN_Format cf = null;

		for (int i = 0; i < cfs.length; i++) {
			if (cfs[i].getName().equalsIgnoreCase(format)) {
				cf = cfs[i];
				break;
			}
		}
		return cf;
	}

	/**
	 * Profile values are loaded first, and the page range, input range and area are then forced to
	 * cover the whole document. If the profile's format differs from this module, the sub-format
	 * and color depth are reset, so profile values meant for another module are not carried over.
	 */
	private ConvertOptions2D createRasterConvertOptions(PAN_Format cf) {
		RasterConvertOptions options = new RasterConvertOptions();
		loadRasterConvertOptions(options, getVueBean().getProfile());
		PAN_CtlFileInfo info = getVueBean().getFileInfo();
		options.setPages(0);
		options.setFromPage(1);
		options.setToPage(info.getPagesNumber());
		options.setInputRange(info.getPageSize());
		options.setArea(0);

		if (!options.getFormat().equals(cf.getModule())) {

			options.setFormat(cf.getModule());
			options.setSubFormatID(0);

			options.setColorDepth(-1);
		}
		options.setUnits(0);
		applyForeground(options);
		return options;
	}

	/**
	 * Unlike the raster path, the size comes from the page extent itself, as absolute width and
	 * height, at a fixed scale factor of 100. Steps per inch is set to 1.0 after loading, which
	 * overrides the profile's VECSTEPSPERINCH value.
	 */
	private ConvertOptions2D createVectorConvertOptions(PAN_Format cf) {
		VectorConvertOptions options = new VectorConvertOptions();
		loadVectorConvertOptions(options, getVueBean().getProfile());
		options.setStepsPerInch(1.0D);
		PAN_CtlFileInfo info = getVueBean().getFileInfo();
		PAN_CtlRange pageSize = getVueBean().getPageSizeEx();
		// For file type 5, the page size comes from the file info instead of getPageSizeEx.
		if (info.getType() == 5)
			pageSize = info.getPageSize();
		options.setInputRange(pageSize);
		options.setArea(0);
		options.setScaleFactor(100);
		options.setScaleType(1);
		options.setWidth(Math.abs(pageSize.width()));
		options.setHeight(Math.abs(pageSize.height()));
		options.setUnits(1);
		options.setFromPage(1);
		options.setToPage(info.getPagesNumber());
		options.setFormat(cf.getModule());
		options.setSubFormatID(0);
		applyForeground(options);
		return options;
	}

	/**
	 * Each profile lookup passes the option's current value as its default, so a missing key
	 * leaves that setting unchanged. OVERWRITE counts as true only when the stored integer is
	 * exactly 1.
	 */
	private static void loadConvertOptions(ConvertOptions option,
			Profile profile) {
		String section = "Output Options";

		option.setFormat(profile.getString(section, "CONVERTTO",
				option.getFormat()));
		option.setSubFormatID(profile.getInteger(section, "CONVERTTOSUB",
				option.getSubFormatID()));
		option.setFileName(profile.getString(section, "OUTPUTDIR",
				option.getFileName()));
		option.setOverwrite(profile.getInteger(section, "OVERWRITE",
				option.isOverwrite() ? 1 : 0) == 1);
	}

	private static void loadConvertOptions2D(ConvertOptions2D option,
			Profile profile) {
		loadConvertOptions(option, profile);

		String section = "Output Options";

		option.setColorDepth(profile.getInteger(section, "COLORREDUCTION",
				option.getColorDepth()));
		option.setScaleType(profile.getInteger(section, "SCALING",
				option.getScaleType()));
		// The scale factor is stored with a percent sign. For example, "75%" is split on "%" into
		// "75" and parsed to 75. A value that fails to parse is swallowed, and the previous factor
		// is kept.
		String sf = profile.getString(section, "SCALINGFACTOR", "" + option
				.getScaleFactor() + "%");

		try {
			StringTokenizer tokens = new StringTokenizer(sf, "%");
			option.setScaleFactor(Integer.parseInt(tokens.nextToken()));
		} catch (Exception e) {
		}
		option.setPageSize(profile.getInteger(section, "OUTPUTPAGESIZE",
				option.getPageSize()));
		// Units and area are stored in the profile as strings, so the current integer is turned
		// into its string form to serve as the default, and the result is converted back.
		String unit = ConvertOptions2D.getUnitString(option.getUnits());
		unit = profile.getString(section, "UNITS", unit);
		option.setUnits(ConvertOptions2D.getUnitInt(unit));
		String area = ConvertOptions2D.getAreaString(option.getArea());
		area = profile.getString(section, "CONVERTAREA", area);
		option.setArea(ConvertOptions2D.getAreaInt(area));
		option.setPages(profile.getInteger(section, "Pages", option.getPages()));
		option.setFromPage(profile.getInteger(section, "FromPage", option
				.getFromPage()));
		option.setToPage(profile.getInteger(section, "ToPage", option
				.getToPage()));
	}

	private static void loadVectorConvertOptions(VectorConvertOptions options,
			Profile profile) {
		loadConvertOptions2D(options, profile);
		int intgralDigits = getIntegralDigitsNumber(profile);
		int num = getDigitsNumber(profile);
		// The size is stored as width "X" height; the default is 10.5 by 8.0 formatted with the
		// profile's digit settings. For example, "11X8.5" sets width 11 and height 8.5. If only
		// one token is present, the width is set and the height keeps its earlier value.
		String size = profile.getString("Output Options", "VECTOROUTSIZE",
				formatSize(10.5D, intgralDigits, num) + "X"
						+ formatSize(8.0D, intgralDigits, num));
		try {
			StringTokenizer tokens = new StringTokenizer(size, "X");
			options.setWidth(Profile.parseDouble(tokens.nextToken()));
			options.setHeight(Profile.parseDouble(tokens.nextToken()));
		} catch (Exception e) {
		}
		options.setStepsPerInch(profile.getDouble("Output Options",
				"VECSTEPSPERINCH", 1016.0D));
		options.setPens(loadPens(profile));
	}

	/**
	 * Fills 256 pens from 32 profile keys of eight pens each, named "PENS0-7", "PENS8-15" and so
	 * on. Each value is split on "[". A missing or unparsable token gives a default Pen for that
	 * index, so an empty value yields eight defaults.
	 */
	private static Pen[] loadPens(Profile profile) {
		Pen[] pens = new Pen[256];
		for (int i = 0; i < 256; i += 8) {
			String str = profile.getString("Pen Mapping",
					new StringBuffer().append("PENS").append(i).append("-")
							.append(i + 7).toString(), "");

			StringTokenizer tokens = new StringTokenizer(str, "[");
			for (int j = 0; j < 8; j++)
				try {
					pens[(i + j)] = Pen.parsePen(tokens.nextToken());
				} catch (Exception e) {
					pens[(i + j)] = new Pen(i + j);
				}
		}
		return pens;
	}

	private static void loadRasterConvertOptions(RasterConvertOptions options,
			Profile profile) {
		loadConvertOptions2D(options, profile);
		int intgralDigits = getIntegralDigitsNumber(profile);
		int num = getDigitsNumber(profile);
		// Same width "X" height format as the vector size, defaulting to 640 by 480; the
		// resolution defaults to 200 steps per inch.
		String size = profile.getString("Output Options", "RASTEROUTSIZE",
				formatSize(640.0D, intgralDigits, num) + "X"
						+ formatSize(480.0D, intgralDigits, num));
		try {
			StringTokenizer tokens = new StringTokenizer(size, "X");
			options.setWidth(Profile.parseDouble(tokens.nextToken()));
			options.setHeight(Profile.parseDouble(tokens.nextToken()));
		} catch (Exception e) {
		}
		options.setStepsPerInch(profile.getDouble("Output Options",
				"RASTERDPI", 200.0D));
	}

	private static final String formatSize(double size, int integerDigits,
			int maxFractionDigits) {
		return Util.formatDouble(size, integerDigits, maxFractionDigits, true);
	}

	/**
	 * The foreground is set only for 3D pages when the profile has a color configured under index
	 * 1. The Java color is converted to the Windows RGB form through Util.
	 */
	private void applyForeground(ConvertOptions2D options) {
		VueBean vueBean = getVueBean();
		Color fgClr = SMColorsConfiguration.getColor(vueBean.getProfile(), 1);
		if ((vueBean.is3dPage()) && (fgClr != null))
			options.setForeground(Util.jToWinRGB(fgClr));
	}

	private static int getDigitsNumber(Profile profile) {
		String integralProfileSection = "Options";

		return profile.getInteger(integralProfileSection, "DigitsNumber", 6);
	}

	private static int getIntegralDigitsNumber(Profile profile) {
		String integralProfileSection = "Options";

		return profile.getInteger(integralProfileSection,
				"IntegralDigitsNumber", 5);
	}

	/**
	 * This rebuilds the TIFF options from the profile through includeRendition, which discards any
	 * earlier rendition, and it returns silently when TIFF is not available. The sub-format is
	 * resolved after that rebuild, so an unsupported or null name throws while the fresh TIFF
	 * options are already stored.
	 */
	public void setTiffRenditionOptions(String subFormat, int colorDepth,
			int width, int height) {
		includeRendition("TIFF");
		if (this.renditionOptions == null)
			return;
		this.renditionOptions.setSubFormatID(getTiffSubFormatId(subFormat));
		this.renditionOptions.setColorDepth(colorDepth);
		this.renditionOptions.setWidth(width);
		this.renditionOptions.setHeight(height);
	}

	private int getTiffSubFormatId(String subFormat) {
		if ("Uncompressed".equalsIgnoreCase(subFormat))
			return 0;
		if ("PackBits".equalsIgnoreCase(subFormat))
			return 1;
		if ("FAX III".equalsIgnoreCase(subFormat))
			return 2;
		if ("Fax IV".equalsIgnoreCase(subFormat)) {
			return 3;
		}
		throw new IllegalArgumentException("Unsupported Tiff subformat.");
	}

	public void setPassword(String password) {
		this.password = digestPassword(password);
	}

	/**
	 * The password is trimmed before digesting; a null or blank value yields null, which clears
	 * any stored password.
	 */
	private byte[] digestPassword(String password) {
		byte[] digest = null;
		if ((password != null) && (!password.trim().equals("")))
			digest = Crypto.digest(password.trim());
		return digest;
	}

	/**
	 * The same digest is applied to every markup entry, including entries not currently included.
	 * createMobilePackOptions passes on only those that are included.
	 */
	public void setMarkupPassword(String password) {
		byte[] digest = digestPassword(password);
		for (int i = 0; i < this.markupEntries.length; i++)
			this.markupEntries[i].password = digest;
	}

	/**
	 * The empty check here does not trim, unlike the other name-based setters. Only the first
	 * markup whose name matches gets the digest.
	 */
	public void setMarkupPassword(String markupName, String password) {
		if ((markupName == null) || (markupName.equals("")))
			return;
		byte[] digest = digestPassword(password);
		for (int i = 0; i < this.markupEntries.length; i++)
			if (markupName.equals(getMarkupName(this.markupEntries[i].property))) {
				this.markupEntries[i].password = digest;
				break;
			}
	}

	public void saveTo(String fileName) {
		this.fileName = fileName;
	}

	public void sendByEmail() {
		this.mailToRequired = true;
	}

	/**
	 * Null clears the expiry. A parse failure throws after the field has already been cleared, so
	 * a bad string also removes any earlier expiry.
	 */
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = null;
		if (expiryDate == null)
			return;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		try {
			this.expiryDate = format.parse(expiryDate);
		} catch (ParseException e) {
			throw new IllegalArgumentException(
					"The expiry date string format must be yyyyMMdd");
		}
	}

	/**
	 * Calendar field 5 is Calendar.DATE, so this adds the day count to the current date and time.
	 * Zero days means expiry at the moment of the call.
	 */
	public void expireAfter(int days) {
		if (days < 0)
			throw new IllegalArgumentException("Invalid expiry days.");
		Calendar calendar = Calendar.getInstance();
		calendar.add(5, days);
		this.expiryDate = calendar.getTime();
	}

	/**
	 * Creation is refused for documents that are already packages; those go through
	 * createMobilePackSyncOptions instead.
	 */
	public MobilePackOptions createMobilePackOptions() {
		if (getVueBean().getDocID().isPackageFile())
			throw new IllegalArgumentException(
					"Can not create a creation option a Mobile Pack.");

		if (!getVueBean().getProduct().isPackageFileCreationSupported()) {
			throw new IllegalArgumentException(
					"This product doesn't support creating Mobile Packs.");
		}

		MobilePackOptions options = new MobilePackOptions();
		options.setTransformation(getFileStreamEncryption());
		options.setStreamingFileIncluded(this.streamingFileIncluded);
		// Resources are merged by identifier before they are handed over. All of them are passed
		// on, and the excluded flags on their resolved files record which ones the caller
		// selected.
		options.setResources(mergeResources(this.resourceInfos));

		options.setMarkups(getSelectedMarkups());

		options.setPassword(this.password);
		options.setExpiryDate(this.expiryDate);
		options.setFileName(this.fileName);
		options.setMailToRequired(this.mailToRequired);
		// The rendition receives the same included markups as the pack, so the converted output
		// shows the same markups.
		if (this.renditionOptions != null) {
			this.renditionOptions.setProperties(getSelectedMarkups());
		}
		options.setConvertOptions(this.renditionOptions);

		// Markup passwords are keyed by the CSI_DocName value. Only entries that are included and
		// have a non-null digest are registered.
		for (int i = 0; i < this.markupEntries.length; i++)
			if ((this.markupEntries[i].included)
					&& (this.markupEntries[i].password != null)) {
				options.setMarkupPassword(
						getMarkupName(this.markupEntries[i].property),
						this.markupEntries[i].password);
			}

		return options;
	}

	/**
	 * The encryption name comes from the profile and falls back to "RC4".
	 */
	private String getFileStreamEncryption() {
		return getVueBean().getProfile().getString("AutoVueMobile",
				"FileStreamEncryption", "RC4");
	}

	/**
	 * Resources with the same non-blank identifier collapse into the first one seen, and the later
	 * resources' resolved files are appended to it. For example, identifiers A, B, A give two
	 * results, and A holds both sets of files. Null or blank identifiers are never merged.
	 */
	private PAN_RESOURCEINFO[] mergeResources(PAN_RESOURCEINFO[] resourceInfos) {
		if (resourceInfos == null) {
			return null;
		}

		ArrayList results = new ArrayList(resourceInfos.length);

		for (int i = 0; i < resourceInfos.length; i++) {
			String resourceId = resourceInfos[i].getIdentifier();

			PAN_RESOURCEINFO koldResource = null;

			if ((resourceId != null) && (!resourceId.trim().equals("")))
				for (int j = 0; j < results.size(); j++) {

					PAN_RESOURCEINFO kresource = (PAN_RESOURCEINFO) results
							.get(j);
					String kresourceId = kresource.getIdentifier();

					if ((kresourceId != null) && (!kresourceId.trim().equals(""))
							&& (kresourceId.equals(resourceId))) {

						koldResource = kresource;
					}
				}
			if (koldResource != null) {
				ResourceFile[] mergedRs = concatResourceFiles(
						koldResource.getResolvedFiles(),
						resourceInfos[i].getResolvedFiles());
				// The merged array is set on the kept object itself, which is the same instance
				// held in resourceInfos.
				koldResource.setResolvedFiles(mergedRs);
			} else {
				results.add(resourceInfos[i]);
			}
		}

		PAN_RESOURCEINFO[] tempArray = new PAN_RESOURCEINFO[results.size()];
		return (PAN_RESOURCEINFO[]) results.toArray(tempArray);
	}

	/**
	 * If either side is null, the other is returned as it is; otherwise the old files come before
	 * the new ones in a new array.
	 */
	private ResourceFile[] concatResourceFiles(ResourceFile[] oldRs,
			ResourceFile[] newRs) {
		if (oldRs == null) {
			return newRs;
		}

		if (newRs == null) {
			return oldRs;
		}
		ResourceFile[] mergedRs = new ResourceFile[oldRs.length + newRs.length];

		System.arraycopy(oldRs, 0, mergedRs, 0, oldRs.length);

		System.arraycopy(newRs, 0, mergedRs, oldRs.length, newRs.length);

		return mergedRs;
	}

	private Property[] getSelectedMarkups() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < this.markupEntries.length; i++)
			if (this.markupEntries[i].included)
				list.add(this.markupEntries[i].property);
		Property[] tempArray = new Property[list.size()];
		return (Property[]) list.toArray(tempArray);
	}

	public void includeAllModifiedMarkups() {
		for (int i = 0; i < this.modifiedMarkupEntries.length; i++)
			this.modifiedMarkupEntries[i].included = true;
	}

	/**
	 * A markup is kept when it has no Original child or that child's value is not exactly "true".
	 */
	private Property[] filterOriginalMarkups(Property[] markups) {
		if ((markups == null) || (markups.length == 0)) {
			return new Property[0];
		}
		ArrayList list = new ArrayList(markups.length);
		for (int i = 0; i < markups.length; i++) {

			Property orig = markups[i].getFirstChildWithName("Original");
			if ((orig == null) || (!orig.getValue().equals("true"))) {

				list.add(markups[i]);
			}
		}
		Property[] tempArray = new Property[list.size()];
		return (Property[]) list.toArray(tempArray);
	}

	public void addModifiedMarkup(String markupName) {
		setModifiedMarkupIncluded(markupName, true);
	}

	private void setModifiedMarkupIncluded(String markupName, boolean included) {
		if ((markupName == null) || (markupName.trim().equals(""))) {
			return;
		}
		for (int i = 0; i < this.modifiedMarkupEntries.length; i++) {

			if (markupName.equals(getMarkupName(this.modifiedMarkupEntries[i].property)))

			{
				this.modifiedMarkupEntries[i].included = included;
				break;
			}
		}
	}

	public void removeModifiedMarkup(String markupName) {
		setModifiedMarkupIncluded(markupName, false);
	}

	public void includeAllModifiedProperties() {
		for (int i = 0; i < this.modifiedPropertyEntries.length; i++)
			this.modifiedPropertyEntries[i].included = true;
	}

	/**
	 * A property counts as modified when getOriginalValues is non-null. If the bean has no
	 * property list, an empty array is returned.
	 */
	private Property[] getModifiedProperties() {
		Property[] props = getAllProperties();
		if (props == null)
			return new Property[0];
		ArrayList modifiedProps = new ArrayList();
		for (int i = 0; i < props.length; i++) {

			if (props[i].getOriginalValues() != null) {
				modifiedProps.add(props[i]);
			}
		}
		Property[] tempArray = new Property[modifiedProps.size()];
		return (Property[]) modifiedProps.toArray(tempArray);
	}

	private Property[] getAllProperties() {
		Property props = getVueBean().getProperty(
				"CSI_ListAllProperties");
		if (props == null)
			return null;
		return props.getChildren();
	}

	public void addModifiedProperty(String propertyName) {
		setModifiedPropertyIncluded(propertyName, true);
	}

	/**
	 * Unlike the markup setters, this one does not stop at the first match. Every entry with that
	 * exact name is toggled, and a blank name is not rejected up front.
	 */
	private void setModifiedPropertyIncluded(String propertyName,
			boolean included) {
		if (propertyName == null)
			return;
		for (int i = 0; i < this.modifiedPropertyEntries.length; i++)
			if (propertyName.equals(this.modifiedPropertyEntries[i].property
					.getName()))
				this.modifiedPropertyEntries[i].included = included;
	}

	public void removeModifiedProperty(String propertyName) {
		setModifiedPropertyIncluded(propertyName, false);
	}

	/**
	 * This mirrors createMobilePackOptions but requires the open document to be a package. It
	 * sends only the included modified markups and modified properties.
	 */
	public MobilePackSyncOptions createMobilePackSyncOptions() {
		if (!getVueBean().getDocID().isPackageFile())
			throw new IllegalArgumentException(
					"Can not create a synchronization option a non Mobile Pack.");

		if (!getVueBean().getProduct().isPackageFileCreationSupported()) {
			throw new IllegalArgumentException(
					"This product doesn't support Mobile Packs.");
		}

		MobilePackSyncOptions options = new MobilePackSyncOptions();
		options.setMarkups(getSelectedProperties(this.modifiedMarkupEntries));

		options.setDocumentProperties(getSelectedProperties(this.modifiedPropertyEntries));

		return options;
	}

	private Property[] getSelectedProperties(PropertyEntry[] propertyEntries) {
		ArrayList results = new ArrayList();
		for (int i = 0; i < propertyEntries.length; i++) {
			if (propertyEntries[i].included)
				results.add(propertyEntries[i].property);
		}
		Property[] tempArray = new Property[results.size()];
		return (Property[]) results.toArray(tempArray);
	}
}
