// Stand-in for the script host: creates script, fills its @ScriptService fields and runs its iterations, reporting each step.
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import oracle.oats.scripting.modules.basic.api.ScriptService;
import oracle.oats.scripting.modules.http.api.HTTPService;

public class ScriptRunner{

	// Arguments: the number of iterations (1 unless given) and the databank folder (databank unless given).
	public static void main(String[] args) throws Exception{
		run(args);
	}

	static List<String> run(String... args) throws Exception{
		script user = new script();
		for(Field field : script.class.getDeclaredFields()){
			if(field.isAnnotationPresent(ScriptService.class)){
				field.setAccessible(true);
				field.set(user, field.getType() == HTTPService.class ? new HTTPService(user.variables) : field.getType().getConstructor().newInstance());
			}
		}
		int iterations = args.length > 0 ? Integer.parseInt(args[0]) : 1, passed = 0;
		user.databankFolder = Path.of(args.length > 1 ? args[1] : "databank");
		user.initialize();
		for(int iteration = 1; iteration <= iterations; iteration++){
			try{
				user.run();
				passed++;
				user.say("iteration " + iteration + " passed");
			}catch(Exception e){
				user.say("iteration " + iteration + " failed in " + user.step + ": " + e.getMessage());
			}
		}
		user.finish();
		user.say(passed + " of " + iterations + " iterations passed");
		return user.report;
	}
}
