/*
 * Contract for the file-level comparison that CarbDiff delegates to. CarbDiff sets the report, the
 * flags and any filters, calls diff(Component, Component), and reads getDeltaFileMaps only when
 * that call returns true.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;

import java.io.File;
import java.util.List;

public interface CarbDiffHandler {

	void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter);

	void setFileMapFilterer(FileMapFilterer fileMapFilterer);

	void setDiffReport(DiffReport report);

	boolean diff(File baseCarb, File patchCarb) throws CarbDiffException;

	boolean diff(Component baseComponent, Component patchComponent)
			throws CarbDiffException;

	List<FileMap> getDeltaFileMaps();

	void setIncludeParentClass(boolean includeParentClass);

	void setDiffManifest(boolean diffManifest);

}
