// Stand-in for the script host's API: the base of an iterating virtual-user script, with its variables, databanks and steps.
package oracle.oats.scripting.modules.basic.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IteratingVUserScript{

	public final Map<String, String> variables = new HashMap<>();
	public final List<String> report = new ArrayList<>();
	public Path databankFolder = Path.of("databank");
	public String step = "no step";
	private final Map<String, Databank> databanks = new HashMap<>();

	public abstract void initialize() throws Exception;

	public abstract void run() throws Exception;

	public abstract void finish() throws Exception;

	public Databank getDatabank(String alias) throws Exception{
		if(!databanks.containsKey(alias)){
			databanks.put(alias, new Databank(alias, Files.readAllLines(databankFolder.resolve(alias + ".csv"))));
		}
		return databanks.get(alias);
	}

	public void beginStep(String name, int thinkTime) throws InterruptedException{
		Thread.sleep(thinkTime);
		step = name;
	}

	public void endStep(){
		say(step + " passed");
		step = "no step";
	}

	public void say(String line){
		report.add(line);
		System.out.println(line);
	}

	public class Databank{
		private final String alias;
		private final List<String> lines;
		private int record;

		Databank(String alias, List<String> lines){
			this.alias = alias;
			this.lines = lines;
		}

		// Puts the next record's columns in the variables as db.ALIAS.COLUMN, starting again at the first after the last.
		public void getNextDatabankRecord(){
			String[] columns = lines.get(0).split(","), values = lines.get(1 + record++ % (lines.size() - 1)).split(",", -1);
			for(int i = 0; i < columns.length; i++){
				variables.put("db." + alias + "." + columns[i], values[i]);
			}
		}
	}
}
