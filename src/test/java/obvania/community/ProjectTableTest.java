/*
 * Tests the project table's filtering and sorting on three fixed models, with no server call. The
 * helpers build each model with one author and one tag, and they read a whole column back as one
 * comma-joined string. ProjectTableModel applies the filter words, and TableSorter orders the rows
 * of whatever model it wraps. Each test calls refresh after changing the filter and before it
 * reads any rows.
 */
package obvania.community;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * The project table's rules that need no server: the filter words and the sort order.
 */
public class ProjectTableTest
{
	private static CommunityModel model(int id, String title, String author, String tag)
	{
		CommunityModel model = new CommunityModel();
		model.setId(id);
		model.setTitle(title);
		model.setDescription("A model");
		Person person = new Person();
		person.setName(author);
		model.getAuthors().add(person);
		model.getTerms().add(new Vocabulary.Term(tag));
		// The long literal makes the product a long, so the timestamp is id seconds after the
		// epoch and cannot overflow an int.
		model.setTimestamp(new Date(id * 1000L));
		model.setVisibility(CommunityModel.Visibility.COMMUNITY);
		return model;
	}

	private static CommunitySearchResult projects()
	{
		return new CommunitySearchResult(new CommunityModel[] {
				model(9, "Ant farm", "alice", "Ecology"),
				model(134, "Ant Colony Model", "bob", "Games"),
				model(20, "Bouncing ball", "carol", "Physics")});
	}

	private static String column(javax.swing.table.TableModel table, int column)
	{
		StringBuilder values = new StringBuilder();
		for (int row = 0; row < table.getRowCount(); row++) {
			// A comma goes only before the second and later values, so the three IDs read back as
			// "134,9,20".
			values.append(values.length() == 0 ? "" : ",").append(table.getValueAt(row, column));
		}
		return values.toString();
	}

	@Test
	public void everyFilterWordMustMatchTitleDescriptionAuthorsOrTags()
	{
		ProjectTableModel table = new ProjectTableModel(projects());
		// Case is ignored and every word must match, so "Ant farm" drops out because it lacks
		// "colony".
		table.setFilterString("ant colony");
		table.refresh();
		assertEquals("Ant Colony Model", column(table, 1));
		// The double space and the upper case still give two words, and "ecology" is matched
		// through the tag of "Ant farm".
		table.setFilterString("ANT  ecology");
		table.refresh();
		assertEquals("Ant farm", column(table, 1));
		// "carol" is matched through the author and "model" through the shared description "A
		// model", so only "Bouncing ball" passes.
		table.setFilterString("carol model");
		table.refresh();
		assertEquals("Bouncing ball", column(table, 1));
		table.setFilterString("");
		table.refresh();
		assertEquals(3, table.getRowCount());
	}

	@Test
	public void sorterOrdersByValueAscendingThenDescending()
	{
		DefaultTableModel model = new DefaultTableModel(new Object[][] {
				{134, "b"}, {9, "c"}, {20, "a"}}, new Object[] {"ID", "Title"});
		TableSorter sorter = new TableSorter(model);
		// Before any sortBy call the sorter keeps the order of the underlying model.
		assertEquals("134,9,20", column(sorter, 0));
		sorter.sortBy(0);
		assertEquals("9,20,134", column(sorter, 0));
		// A second sortBy on the same column reverses the order.
		sorter.sortBy(0);
		assertEquals("134,20,9", column(sorter, 0));
		sorter.sortBy(1);
		assertEquals("a,b,c", column(sorter, 1));
		model.addRow(new Object[] {1, "0"});
		// The sorter follows a row added to its model and keeps the current sort, and "0" sorts
		// before "a".
		assertEquals("0,a,b,c", column(sorter, 1));
	}

	@Test
	public void projectTableRefreshKeepsTheSortOverTheFilteredRows()
	{
		CommunityProjectTable table = new CommunityProjectTable(projects());
		TableSorter sorter = (TableSorter) table.getModel();
		sorter.sortBy(0);
		sorter.sortBy(0);
		assertEquals("134,20,9", column(sorter, 0));
		((ProjectTableModel) sorter.getTableModel()).setFilterString("model");
		table.refresh();
		// "model" matches all three descriptions, so no row is removed and the descending order
		// holds.
		assertEquals("134,20,9", column(sorter, 0));
		((ProjectTableModel) sorter.getTableModel()).setFilterString("an");
		table.refresh();
		// "an" matches part of "Ant" in two titles, and the two rows that remain keep the
		// descending order.
		assertEquals("134,9", column(table.getModel(), 0));
	}
}
