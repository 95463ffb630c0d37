/*
 * Runs the script through ScriptRunner against a StandInServer holding two accounts, writing each
 * test's credentials databank to a new temporary folder and comparing the step report, and in the
 * first test the server's request record, with expected lists. The server starts once for the
 * class and stops after it, and its record is emptied before each test so that it holds only that
 * test's requests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScriptTest{

	static StandInServer server;

	@BeforeAll
	static void start() throws Exception{
		server = new StandInServer("alice:alice-secret", "bob:bob-secret");
	}

	@AfterAll
	static void stop(){
		server.server.stop(0);
	}

	@BeforeEach
	void clear(){
		server.record.clear();
	}

	static List<String> iterate(String rows) throws Exception{
		Path folder = Files.createTempDirectory("databank");
		Files.writeString(folder.resolve("AtsCredentials.csv"), "host,login-host,username,password\n" + rows);
		// Asks for two iterations, matching the two rows written; the returned list is every line
		// the run reported, ending with the count of passed iterations.
		return ScriptRunner.run("2", folder.toString());
	}

	@Test
	void eachIterationSignsInAsTheNextAccountAndBackOut() throws Exception{
		List<String> report = iterate("localhost,localhost,alice,alice-secret\nlocalhost,localhost,bob,bob-secret\n"), steps = new ArrayList<>(), record = new ArrayList<>();
		for(String user : List.of("alice", "bob")){
			// steps.size() / 5 + 1 gives the iteration number, since each pass adds five lines:
			// before alice's lines the list is empty, so 0 / 5 + 1 = 1; before bob's it holds
			// five, so 5 / 5 + 1 = 2.
			steps.addAll(List.of("[1] Sign In passed", "[2] Welcome passed", "[3] Single Sign-Off passed", "[4] Sign In passed", "iteration " + (steps.size() / 5 + 1) + " passed"));
			record.addAll(List.of("login page", "sign-in " + user + " (Mozilla/5.0 (Windows NT 5.1; rv:8.0.1) Gecko/20100101 Firefox/8.0.1)", "poll", "sign-out", "sign-off", "login page"));
		}
		steps.add("2 of 2 iterations passed");
		assertEquals(steps, report);
		assertEquals(record, server.record);
	}

	@Test
	void aWrongPasswordFailsThatIterationOnTheWelcomeCheck() throws Exception{
		List<String> report = iterate("localhost,localhost,alice,wrong\nlocalhost,localhost,bob,bob-secret\n");
		// A failing iteration does not stop the run, so the second still passes and the count is 1
		// of 2.
		assertEquals(List.of("[1] Sign In passed", "iteration 1 failed in [2] Welcome: text check WorkingTest failed: \"Welcome - Oracle Applications\" is not present",
				"[1] Sign In passed", "[2] Welcome passed", "[3] Single Sign-Off passed", "[4] Sign In passed", "iteration 2 passed", "1 of 2 iterations passed"), report);
	}
}
