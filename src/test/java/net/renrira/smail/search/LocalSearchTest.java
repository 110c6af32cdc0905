/*
 * Checks how LocalSearch conditions become SQL through SearchBuilder.buildWhereClause, how the
 * INTEGRATE field turns into a test on the account's inbox name, and how the account list treats
 * ALL_ACCOUNTS.
 */
package net.renrira.smail.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.search.SearchSpecification.SearchCondition;

@RunWith(RobolectricTestRunner.class)
public class LocalSearchTest {
	private final Account account = AccountManager.getInstance(RuntimeEnvironment.getApplication()).newAccount();

	private String where(LocalSearch search, List<String> args) {
		StringBuilder query = new StringBuilder();
		SearchBuilder.buildWhereClause(account, search.getConditions(), query, args);
		return query.toString();
	}

	@Test
	public void conditionTreesBecomeNestedClausesWithEveryValueAsAnArgument() {
		LocalSearch search = new LocalSearch("search");
		// The and/or calls nest: the OR pair is grouped first, then ANDed with the folder-name
		// test. Values, quote included, go only into args, and CONTAINS wraps them in %.
		search.and(SearchField.SUBJECT, "it's", SearchOperator.CONTAINS);
		search.or(new SearchCondition(SearchField.READ, SearchOperator.NOT_EQUALS, "1"));
		search.addAllowedFolder("Sent");
		List<String> args = new ArrayList<String>();
		assertEquals("((subject LIKE ?) OR (read != ?)) AND (name = ?)", where(search, args));
		assertEquals(Arrays.asList("%it's%", "1", "Sent"), args);
		assertEquals(Arrays.asList("Sent"), search.getFolderNames());

		args.clear();
		// A search with no conditions yields an empty clause and no arguments.
		assertEquals("", where(new LocalSearch(), args));
		assertEquals(0, args.size());
	}

	@Test
	public void integrateMeansTheAccountsInboxAndItsNegationTheRest() {
		// A value of 0 inverts the operator, so 0 with EQUALS gives name != ?, matching folders
		// other than the inbox. Every case binds the inbox name as its one argument.
		String[][] cases = {{"1", "EQUALS", "name = ?"}, {"1", "NOT_EQUALS", "name != ?"},
				{"0", "EQUALS", "name != ?"}, {"0", "NOT_EQUALS", "name = ?"}};
		for (String[] c : cases) {
			LocalSearch search = new LocalSearch();
			search.and(SearchField.INTEGRATE, c[0], SearchOperator.valueOf(c[1]));
			List<String> args = new ArrayList<String>();
			assertEquals(c[0] + c[1], c[2], where(search, args));
			assertEquals(Arrays.asList(account.getInboxFolderName()), args);
		}
	}

	@Test
	public void allAccountsOverridesSingleAccounts() {
		LocalSearch search = new LocalSearch();
		assertArrayEquals(new String[] {SearchSpecification.ALL_ACCOUNTS}, search.getAccountUuids());
		search.addAccountUuid("a");
		search.addAccountUuid("b");
		assertFalse(search.searchAllAccounts());
		assertArrayEquals(new String[] {"a", "b"}, search.getAccountUuids());
		// Adding ALL_ACCOUNTS replaces the specific uuids added before it.
		search.addAccountUuid(SearchSpecification.ALL_ACCOUNTS);
		assertArrayEquals(new String[] {SearchSpecification.ALL_ACCOUNTS}, search.getAccountUuids());
	}
}
