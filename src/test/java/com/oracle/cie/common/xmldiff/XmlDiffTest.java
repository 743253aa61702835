/*
 * Checks that the XML diff matches child elements either by a name attribute or by position, and
 * skips excluded elements. It then checks that a saved and reloaded diff applies to a copy of the
 * base with either every change or none. Finally it shows that fixupDiff keeps only the changes
 * still missing from the tree it is given.
 */
package com.oracle.cie.common.xmldiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.DataHandlerProvider;
import com.oracle.cie.common.dao.IDataHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlDiffTest
{
    /**
     * Writes the XML to a fresh temp file in dir and loads it through the data handler provider.
     */
    private static IDataHandler parse(final File dir, final String xml) throws Exception
    {
        final File file = File.createTempFile("tree", ".xml", dir);
        Files.writeString(file.toPath(), xml);
        return DataHandlerProvider.getInstance().create("urn:t", "r", file, null);
    }

    @Test
    void diffMatchesByNameOrPositionAndAppliesAllOrNothing(@TempDir final File dir) throws Exception
    {
        final IDataHandler base = parse(dir, "<r a='1' b='2'><lib name='x' v='1'/><lib name='y'/><item>one</item>"
                                             + "<item>two</item><skip k='1'/></r>");
        final IDataHandler patch = parse(dir, "<r a='1' c='3'><item>one</item><item>2</item><item>three</item>"
                                              + "<lib name='y'/><lib name='x' v='2'/><lib name='z'/><skip k='2'/></r>");
        // skip elements are excluded, so their different k values never appear as a change.
        final XmlDiffTreeFilter filter = new XmlDiffTreeFilter().excludeElement("skip");
        final XmlDiffTree tree = XmlDiff.diffAspects(base, patch, filter);
        // c set, b removed, x's v set, z added, the second item's text set, a third item added
        assertEquals(6, tree.getChanges().size());
        final File file = new File(dir, "r.xdiff");
        tree.save(file);

        // The diff is applied to a copy, so base stays unchanged for the removal and fixup checks
        // below.
        final IDataHandler target = base.copy();
        XmlDiffApplicator.applyDiff(target, XmlDiffTree.load(file, null), null);
        assertFalse(XmlDiff.diffAspects(target, patch, filter).hasChange());
        // The excluded element keeps the base value even after the diff is applied.
        assertEquals("1", target.getComplexValue("skip").get(0).getAttribute("k"));

        // z is there already: nothing is applied, not even the item added before it
        assertThrows(DataHandlerException.class, () -> XmlDiffApplicator.applyDiff(target, tree, null));
        // Three items remain, which shows the failed apply added nothing on top of the first one.
        assertEquals(3, target.getComplexValue("item").size());
        // a removal whose element is absent does not fit either
        final XmlDiffTree removal = XmlDiff.diffAspects(patch, base, filter);
        assertThrows(DataHandlerException.class, () -> XmlDiffApplicator.applyDiff(base.copy(), removal, null));

        // base lacks every change, so all 6 remain; patch already has them all, so fixing up
        // against it leaves none.
        XmlDiffApplicator.fixupDiff(base, tree, filter);
        assertEquals(6, tree.getChanges().size());
        XmlDiffApplicator.fixupDiff(patch, tree, filter);
        assertFalse(tree.hasChange());
    }
}
