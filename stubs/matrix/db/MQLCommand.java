// Stand-in for the platform's MQL command line on the stand-in database. The $n of the template are replaced by
// the arguments, each one token. Served: print businessobject ... select ... dump [sep], mod businessobject ID ATTR VALUE,
// list attribute NAME select ... dump sep, temp query bus TYPE NAME REV where EXPR select S dump sep,
// print prog NAME select property[P].value ... dump, mod prog NAME property P value V ...
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import matrix.util.MatrixException;

public class MQLCommand {
	public static String exec(Context ctx, String command, String[] args) throws MatrixException {
		List<String> t = new ArrayList<>();
		for (String token : command.trim().split("\\s+"))
			t.add(token.matches("\\$\\d+") ? args[Integer.parseInt(token.substring(1)) - 1] : token);
		String verb = t.get(0) + " " + t.get(1);
		int select = t.indexOf("select"), dump = t.indexOf("dump");
		List<String> selects = select < 0 ? Collections.emptyList() : t.subList(select + 1, dump < 0 ? t.size() : dump);
		String sep = dump >= 0 && dump + 1 < t.size() ? t.get(dump + 1) : ",";
		switch (verb) {
			case "print businessobject": {
				Store.Obj o = Store.object(t.get(2));
				if (o == null)
					throw new MatrixException("Business object " + t.get(2) + " does not exist");
				List<String> values = new ArrayList<>();
				for (String s : selects)
					values.add(String.join(sep, Store.select(o, s)));
				return String.join(sep, values);
			}
			case "mod businessobject":
				if (Store.object(t.get(2)) == null)
					throw new MatrixException("Business object " + t.get(2) + " does not exist");
				Store.set(ctx, t.get(2), t.get(3), Collections.singletonList(t.get(4)));
				return "";
			case "list attribute": {
				Store.AttrDef d = Store.attributeDefs.get(t.get(2));
				if (d == null)
					return "";
				List<String> values = new ArrayList<>();
				for (String s : selects)
					values.add(s.equals("name") ? d.name : s.equals("type") ? d.type : s.equals("valuetype") ? (d.multi ? "multival" : "singleval")
							: s.equals("dimension") ? d.dimension : s.equals("owner") ? d.owner : "");
				return String.join(sep, values);
			}
			case "temp query": {
				String where = String.join(" ", t.subList(t.indexOf("where") + 1, select));
				StringBuilder sb = new StringBuilder();
				for (Store.Obj o : Store.objects())
					if (Store.like(o.type, t.get(3)) && Store.like(o.name, t.get(4)) && Store.like(o.revision, t.get(5)) && Store.matches(o, where)) {
						List<String> line = new ArrayList<>(Arrays.asList(o.type, o.name, o.revision));
						for (String s : selects)
							line.add(String.join(sep, Store.select(o, s)));
						sb.append(sb.length() > 0 ? "\n" : "").append(String.join(sep, line));
					}
				return sb.toString();
			}
			case "print prog": {
				List<String> values = new ArrayList<>();
				for (String s : selects)
					values.add(Store.property(t.get(2), s.substring(s.indexOf('[') + 1, s.indexOf(']'))));
				return String.join(sep, values);
			}
			case "mod prog":
				for (int i = 3; i + 3 < t.size() && t.get(i).equals("property"); i += 4)
					Store.setProperty(ctx, t.get(2), t.get(i + 1), t.get(i + 3));
				return "";
			default:
				throw new MatrixException("Unsupported command: " + command);
		}
	}
}
