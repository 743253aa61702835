/*
 * Compares a base carb archive with a patched one and stages a delta component under a destination
 * directory. The delta starts as a copy of the patched component with no patch level. Data files
 * from both archives are extracted, and, when enabled, an .xdiff of the two component descriptors
 * is built and test-applied. The file-level comparison is delegated to a CarbDiffHandler. The
 * handler's changed file maps become the only file maps in the delta compDef.xml. Setters
 * configure an instance before diff is called. The getters and has-methods report that call's
 * results.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.xmldiff.XmlDiff;
import com.oracle.cie.common.xmldiff.XmlDiffApplicator;
import com.oracle.cie.common.xmldiff.XmlDiffTree;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CarbDiff {

	/**
	 * Subdirectory names under the destination, each followed by <name>/<version>, that
	 * createStagingLocation creates.
	 */
	public static String DIST_PATCHED = "distPatched";
	public static String DIST_BASE = "distBase";

	/**
	 * Set by diff. getComponentName and getComponentVersion are only usable after diff has
	 * assigned it.
	 */
	private Component _deltaComponent;
	private XmlDiffTree _carbXmlDiffTree;
	private FileMapFilterer _fileMapFilterer;
	private XmlDiffTreeFilter _xmlDiffTreeFilter;
	private TextFileDiffFilter _textFileDiffFilter;
	/**
	 * Holds the saved .xdiff file only when an XML difference survives fixup or re-diff, and is
	 * null otherwise. hasCarbXDiff tests this field.
	 */
	private File _carbXDiff;
	/**
	 * When true, diff uses FilteredCarbDiffHandler instead of DefaultCarbDiffHandler.
	 */
	private boolean _bypassDiff = false;
	private boolean _isXmlDiffEnabled = false;
	private boolean _includeParentClass;
	private static final Logger _logger = Logger.getLogger(CarbDiff.class
			.getName());

	private DiffReport _report;
	/**
	 * Set true only in the branch where the handler reports file differences.
	 */
	private boolean _hasPayloadChange = false;
	
	private boolean _diffManifest;

	public boolean diff(File baseCarb, File patchCarb,
			File deltaCarbDestination, Strategy strategy, String platform,
			boolean excludeGeneric) throws CarbDiffException {
		// Runs with no uid, which becomes "unknown", and with no release carb.
		return diff(baseCarb, patchCarb, deltaCarbDestination, strategy,
				platform, excludeGeneric, null);
	}

	public boolean diff(File baseCarb, File patchCarb,
			File deltaCarbDestination, Strategy strategy, String platform,
			boolean excludeGeneric, String uid) throws CarbDiffException {
		// Passes null as the release carb, so any xdiff is tested against the base carb.
		return diff(baseCarb, patchCarb, null, deltaCarbDestination, strategy, platform, excludeGeneric, uid);
	}
	
	public boolean diff(File baseCarb, File patchCarb, File releaseCarb,
	        File deltaCarbDestination, Strategy strategy, String platform,
			boolean excludeGeneric, String uid) throws CarbDiffException {
	    // Regeneration is off, so with a release carb the existing xdiff is fixed up rather than
	    // rebuilt.
	    return diff(baseCarb, patchCarb, releaseCarb, deltaCarbDestination, strategy, platform, excludeGeneric, uid, false);
	}

	/**
	 * Returns true when the handler finds file changes, or when XML diffing is enabled and the
	 * diff tree still has changes. Any exception is wrapped in CarbDiffException.
	 */
	public boolean diff(File baseCarb, File patchCarb, File releaseCarb,
			File deltaCarbDestination, Strategy strategy, String platform,
			boolean excludeGeneric, String uid, boolean enableRegenWithReleaseCarb) throws CarbDiffException {
		// Diff the components

		try {
			_logger.entering(CarbDiff.class.getName(), "diff", new Object[] {
					baseCarb, patchCarb, releaseCarb, deltaCarbDestination, strategy,
					platform, excludeGeneric });

			// The uid is stamped on every delta file map, so a missing one still yields a value.
			if(StringUtil.isNullOrEmpty(uid, true)){
				uid = "unknown";
			}
			
			Component baseComponent = CarbDiffUtils
					.getComponentFromCarb(baseCarb);
			Component patchComponent = CarbDiffUtils
					.getComponentFromCarb(patchCarb);
			// Only this copy is edited (patch level cleared, file maps and libraries replaced).
			// patchComponent itself is what the handler diffs.
			_deltaComponent = patchComponent.copy();
			_deltaComponent.setPatchLevel(null);
			// Must follow the copy, because createStagingLocation reads _deltaComponent's name and
			// version.
			createStagingLocation(deltaCarbDestination);

			// extractDataFiles only logs the location argument. The files themselves go to temp
			// files, keyed by the name after the last '/'.
			Map<String, File> patchedDataFiles = extractDataFiles(patchCarb,
					new File(deltaCarbDestination, DIST_PATCHED + File.separator
							+ _deltaComponent.getName() + File.separator
							+ _deltaComponent.getVersion()));

			// Built from baseCarb, although the variable is named for release data files.
			Map<String, File> releaseDataFiles = extractDataFiles(baseCarb,
					new File(deltaCarbDestination, DIST_BASE + File.separator
							+ baseComponent.getName() + File.separator
							+ baseComponent.getVersion()));

			// An xdiff of an earlier diff does not belong to this one.
			_carbXDiff = null;
			if (!_isXmlDiffEnabled) {
				_logger.fine("Skipping xml diff on components.");
			} else {
				_logger.fine("Starting xml diff on components.");

				// Diffs the base descriptor against the delta descriptor, which already has its
				// patch level cleared.
				_carbXmlDiffTree = XmlDiff.diffAspects(
						baseComponent.getDataHandler(),
						_deltaComponent.getDataHandler(), this._xmlDiffTreeFilter);

				if (_carbXmlDiffTree.hasChange()) {
					_logger.info("Components have changes, saving xml diff tree.");
					_carbXDiff = new File(deltaCarbDestination,
							_deltaComponent.getName() + "_" + _deltaComponent.getVersion()
									+ ".xdiff");
					
					// if release carb, then test xdiff against release carb. otherwise against base.
					File testCarb = releaseCarb != null ? releaseCarb : baseCarb;
					// Holds the release carb's component when one is given, otherwise the base
					// component, and is the target for the test application below.
					Component testComponent = CarbDiffUtils.getComponentFromCarb(testCarb);
					if (releaseCarb != null) {
					    // With regeneration, the tree is rebuilt as release-versus-delta. Without
					    // it, fixupDiff adjusts the base-versus-delta tree against the release.
					    // With no release carb, the tree is kept as it is.
					    if (enableRegenWithReleaseCarb){
					    	_logger.info("Recreating xdiff using release carb...");
					    	_carbXmlDiffTree = XmlDiff.diffAspects(testComponent
					                .getDataHandler(), _deltaComponent.getDataHandler(),
					    			    this._xmlDiffTreeFilter);
					    } else {
					    	_logger.info("Executing fix up of the xml diff tree based on the released carb " + releaseCarb);
				            XmlDiffApplicator.fixupDiff(testComponent
					                .getDataHandler(), _carbXmlDiffTree,
                                    this._xmlDiffTreeFilter);
                        }
					}

					// Checked again because fixup or re-diff can leave no change. In that case
					// _carbXDiff is cleared, so hasCarbXDiff reports false.
					if (_carbXmlDiffTree.hasChange()) {
						_logger.info("Components have changes, saving xml diff tree.");
						_carbXmlDiffTree.save(_carbXDiff);

						// test apply the diffs on the base/release carb to make it fails fast with a failed build
						try {
                            // Reloads the saved file and applies it to the test component with the
                            // default filter, so an .xdiff that cannot be reloaded and applied
                            // fails the whole diff. The CarbDiffException thrown here is caught by
                            // the outer catch and wrapped a second time.
                            XmlDiffTree carbXmlDiffTree = XmlDiffTree.load(_carbXDiff, ComponentHelper.getInstance().getClassLoader());
                            XmlDiffApplicator.applyDiff(testComponent.getDataHandler(), carbXmlDiffTree, 
                                    ComponentHelper.getInstance().getDefaultXmlDiffTreeFilter(null));
                        }
						catch(Exception e){
						    throw new CarbDiffException("A failure occurred while testing application of the generated xdiff on the release/base carb " + testCarb, e);
						}
					} else {
					    _logger.info("Components have no changes after fixup or re-diff against release carb.");
					    _carbXDiff = null;
					}
				}
			}

			CarbDiffHandler diffHandler;
			// Both handler types get the same arguments. Only the bypass flag chooses between
			// them.
			if (!_bypassDiff) {
				diffHandler = new DefaultCarbDiffHandler(strategy,
						deltaCarbDestination, platform, excludeGeneric,
						releaseDataFiles, patchedDataFiles);
				
			} else {
				diffHandler = new FilteredCarbDiffHandler(strategy,
						deltaCarbDestination, platform, excludeGeneric,
						releaseDataFiles, patchedDataFiles);
			}
			diffHandler.setDiffReport(_report);
			diffHandler.setIncludeParentClass(_includeParentClass);
			diffHandler.setDiffManifest(_diffManifest);

			// Filters are passed on only when set, so otherwise the handler keeps its own
			// defaults.
			if(this._fileMapFilterer != null){
				diffHandler.setFileMapFilterer(_fileMapFilterer);
			}

			if(this._textFileDiffFilter != null){
				diffHandler.setTextFileDiffFilter(_textFileDiffFilter);
			}

			// The handler compares the original base and patch components, not the delta copy.
			if (diffHandler.diff(baseComponent, patchComponent)) {

				List<FileMap> deltaFileMaps = diffHandler.getDeltaFileMaps();
				if (deltaFileMaps != null && !deltaFileMaps.isEmpty()) {
					for (FileMap deltaFileMap : deltaFileMaps) {
						deltaFileMap.setPatch(uid);
					}
				}
				
				// Replacing the file maps and clearing the libraries leaves only changed files in
				// the saved compDef.xml.
				_deltaComponent.setFileMaps(deltaFileMaps);
				_deltaComponent.setLibraries(null);

				// Resolves to <destination>/<installDir>/components/<name>/<version>/compDef.xml.
				// For example, name foo and version 1.0 give .../components/foo/1.0/compDef.xml.
				File diffFile = new File(deltaCarbDestination
						+ File.separator + ComponentHelper.getInstallDir()
						+ File.separator + "components" + File.separator
						+ _deltaComponent.getName() + File.separator
						+ _deltaComponent.getVersion(), "compDef.xml");

				_logger.info("Saving delta component at " + diffFile);
				ComponentHelper.getInstance().save(_deltaComponent,
						diffFile);
				_deltaComponent.setCompDefLocation(diffFile);
				_logger.exiting(CarbDiff.class.getName(), "diff");
				
				_hasPayloadChange = true;
				return true;
			} else {
				// With no payload change, a surviving XML change still returns true, but no delta
				// compDef.xml is saved. The && keeps the tree from being read when XML diffing is
				// off.
				if (_isXmlDiffEnabled && _carbXmlDiffTree.hasChange()) {
					return true;
				}
			}

		} catch (Exception exception) {
			// Wraps every failure, including the one from the test application, with the base and
			// patch carb paths.
			throw new CarbDiffException("Failed to diff base carb " + baseCarb
					+ " and patch carb " + patchCarb, exception);
		}

		_logger.exiting(CarbDiff.class.getName(), "diff");
		return false;
	}

	/**
	 * Creates the destination, components under the install dir, and <name>/<version> folders
	 * under distBase and distPatched. All of them use the delta component's name and version.
	 */
	private void createStagingLocation(File deltaCarbLocation)
			throws DataHandlerException, IllegalArgumentException, IOException {

		File nginstall = new File(deltaCarbLocation,
				ComponentHelper.getInstallDir());
		File components = new File(nginstall, "components");
		File distPatched = new File(deltaCarbLocation, DIST_PATCHED);
		File distBase = new File(deltaCarbLocation, DIST_BASE);

		File baseCompDir = new File(distBase, _deltaComponent.getName()
				+ File.separator + _deltaComponent.getVersion());

		File patchedCompDir = new File(distPatched, _deltaComponent.getName()
				+ File.separator + _deltaComponent.getVersion());

		_logger.fine("Creating staging location in "
				+ deltaCarbLocation.getCanonicalPath());
		
		if (!deltaCarbLocation.exists()) {
			deltaCarbLocation.mkdirs();
		}

		if (!components.exists()) {
			components.mkdirs();
		}

		if (!baseCompDir.exists()) {
			baseCompDir.mkdirs();
		}

		if (!patchedCompDir.exists()) {
			patchedCompDir.mkdirs();
		}

	}

	/**
	 * Takes every entry whose path contains "DataFiles" anywhere and that is not a directory, and
	 * extracts it to a temp file deleted at JVM exit. Keys are the name after the last '/', so
	 * "x/DataFiles/a/lib.jar" maps to "lib.jar". A later entry with the same name replaces an
	 * earlier one.
	 */
	private Map<String, File> extractDataFiles(File carb, File location)
			throws IllegalArgumentException, IOException {

		JarHelper jarHelper = new JarHelper(carb);
		String DATAFILES = "DataFiles";
		File dataFile = null;
		Map<String, File> jars = new HashMap<String, File>();

		_logger.fine("Extracting data files for " + carb.getCanonicalPath()
				+ " to location " + location.getCanonicalPath());

		try {
			for (String entry : jarHelper.getEntries()) {

				if (entry.contains(DATAFILES) && !entry.endsWith("/")) {
					dataFile = JarUtils
							.extractIntoTempFile(jarHelper, entry);
					
					String dataFileName = entry.substring(entry
							.lastIndexOf("/") + 1);					
					
					jars.put(dataFileName, dataFile);
					dataFile.deleteOnExit();
																	
				}
			}

		} finally {
			// The jar is closed even when an extraction throws.
			jarHelper.close();
		}
		
		return jars;
	}

	/**
	 * Returns the text after the last "DataFiles/", or the whole entry if that marker is absent,
	 * and null for null or empty input. For example, "c/DataFiles/lib/x.jar" gives "lib/x.jar".
	 */
	private String getAfterComponentsEntry(String entry) {

		if (!StringUtil.isNullOrEmpty(entry)) {			
			int start = entry.lastIndexOf("DataFiles/");
			if (start == -1) {
				start = 0;
			} else {
				start += "DataFiles/".length();
			}

			return entry.substring(start, entry.length());
		}

		return null;
	}

	public Component getDeltaComponent() {
		return _deltaComponent;
	}

	public String getComponentName() {
		return _deltaComponent.getName();
	}

	public String getComponentVersion() {
		return _deltaComponent.getVersion();
	}

	public File getCarbXDiff() {
		return _carbXDiff;
	}

	public boolean bypassDiff() {
		return _bypassDiff;
	}

	public void setBypassDiff(boolean bypassDiff) {
		this._bypassDiff = bypassDiff;
	}

	public boolean isXmlDiffEnabled() {
		return _isXmlDiffEnabled;
	}

	public void setXmlDiffEnabled(boolean xmlDiffEnabled) {
		this._isXmlDiffEnabled = xmlDiffEnabled;
	}


	public FileMapFilterer getFileMapFilterer() {
		return _fileMapFilterer;
	}

	public void setFileMapFilterer(FileMapFilterer fileMapFilterer) {
		this._fileMapFilterer = fileMapFilterer;
	}


	public void setXmlDiffTreeFilter(XmlDiffTreeFilter xmlDiffTreeFilter){
		this._xmlDiffTreeFilter = xmlDiffTreeFilter;
	}

	/**
	 * True only when the last XML diff saved an .xdiff file.
	 */
	public boolean hasCarbXDiff() {		
		return _carbXDiff != null;
	}
	
	public boolean hasPayloadchange() {		
		return _hasPayloadChange;
	}
	
	public void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter) {
		this._textFileDiffFilter = textFileDiffFilter;

	}

	public TextFileDiffFilter getTextFileDiffFilter() {
		return _textFileDiffFilter;
	}

	public void setDiffReport(DiffReport report) {
		_report = report;
	}

	public void setIncludeParentClass(boolean includeParentClass) {
		this._includeParentClass = includeParentClass;		
	}

	public void setDiffManifest(boolean diffManifest) {
		_diffManifest = diffManifest;	
	}
	
}
