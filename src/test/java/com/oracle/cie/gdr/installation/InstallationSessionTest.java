package com.oracle.cie.gdr.installation;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

class InstallationSessionTest
{
    @TempDir
    File _tmp;

    @Test
    void findsShipHomeAndKeepsInstallType() throws Exception
    {
        final File ship = new File(_tmp, "ship");
        final File home = new File(_tmp, "home");
        new File(ship, DistributionHelper.DISTRIBUTIONS_DIR).mkdirs();
        final File plain = new File(_tmp, "plain");
        plain.mkdirs();
        assertThrows(GdrException.class, () -> new InstallationSession(plain, home, null, null, false));
        assertThrows(GdrException.class, () -> new InstallationSession(ship, home, null, null));
        assertEquals(ship, new InstallationSession(ship, home, null, null, false).getShipHomeDir());

        new File(ship, ComponentHelper.LABEL_FILE).createNewFile();
        final InstallationSession session = new InstallationSession(ship, home, Set.of(2000), Set.of(1));
        assertEquals(ship, session.getShipHomeDir());
        session.validateInstallation();
        assertThrows(GdrException.class, () -> new InstallationSession(ship, null, null, null).validateInstallation());

        final InstallType defaultType = session.getDefaultInstallType();
        assertEquals(DistributionHelper.DEFAULT_INSTALL_TYPE, defaultType.getName());
        assertEquals(Set.of(defaultType), session.getInstallTypes());
        assertNull(session.getInstallType());
        session.setInstallType(defaultType);
        assertSame(defaultType, session.getInstallType());
        assertThrows(GdrException.class, () -> session.setAuxiliaryDirectoryMap("aux"));
    }

    @Test
    void mapsExternalFeaturesToTheirDistributions() throws Exception
    {
        final File ship = new File(_tmp, "ship");
        new File(ship, DistributionHelper.DISTRIBUTIONS_DIR).mkdirs();
        final InstallationSession session = new InstallationSession(ship, new File(_tmp, "home"), null, null, false);
        assertNull(session.getExternalDistributions());

        session.setInstallerInfo(InstallerInfoHelper.getInstance().getInstallerInfo(installerInfo(
            "<external-deps><feature name='x' version='1.0'><distribution name='X' version='1.0'/>"
            + "<distribution name='X' version='2.0'/></feature><feature name='y' version='3'>"
            + "<distribution name='Y' version='3'/></feature></external-deps>")));
        final Map<String, String> found = new TreeMap<String, String>();
        for(final Map.Entry<ExternalFeatureReference, List<Reference>> entry : session.getExternalDistributions().entrySet())
        {
            found.put(entry.getKey().toString(), entry.getValue().toString());
        }
        assertEquals(Map.of("x 1.0", "[X 1.0, X 2.0]", "y 3", "[Y 3]"), found);
    }

    private File installerInfo(final String content) throws Exception
    {
        final File file = new File(_tmp, "installer-info.xml");
        Files.writeString(file.toPath(), "<installer-info xmlns='" + InstallerInfoHelper.NAMESPACE + "'>" + content
                                         + "</installer-info>");
        return file;
    }
}
