/*
 * Turns text lines into a DataTransferModel. The reader constructor feeds every line to a
 * TokenStream, which splits it into tokens tagged with their line; doParse then moves one cursor
 * over them, reading channel blocks with their members and nested sub channels, and init blocks.
 * Errors are checked exceptions named for what was expected, carrying the current line. Terms are
 * read by recursive descent over the operator table, returning null rather than throwing for most
 * malformed input. Resource paths are interned by text in a map cleared at each doParse, so equal
 * spellings share one ResourcePath and one hierarchy chain.
 */
package parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.Symbol;
import models.algebra.Term;
import models.algebra.Type;
import models.algebra.Variable;
import models.dataConstraintModel.Channel;
import models.dataConstraintModel.ChannelMember;
import models.dataConstraintModel.DataConstraintModel;
import models.dataConstraintModel.JsonTerm;
import models.dataConstraintModel.ListTerm;
import models.dataConstraintModel.ResourcePath;
import models.dataConstraintModel.Selector;
import models.dataFlowModel.DataTransferChannel;
import models.dataFlowModel.DataTransferModel;
import parser.exceptions.ExpectedAssignment;
import parser.exceptions.ExpectedChannel;
import parser.exceptions.ExpectedChannelName;
import parser.exceptions.ExpectedColon;
import parser.exceptions.ExpectedDoubleQuotation;
import parser.exceptions.ExpectedEquals;
import parser.exceptions.ExpectedInOrOutOrRefOrSubKeyword;
import parser.exceptions.ExpectedLeftCurlyBracket;
import parser.exceptions.ExpectedRHSExpression;
import parser.exceptions.ExpectedRightBracket;
import parser.exceptions.ExpectedRightCurlyBracket;
import parser.exceptions.ExpectedStateTransition;
import parser.exceptions.WrongJsonExpression;
import parser.exceptions.WrongLHSExpression;
import parser.exceptions.WrongPathExpression;
import parser.exceptions.WrongRHSExpression;

/**
 * Reads models and terms:
 * <pre>
 * model   := { "channel" channel | "init" "{" { path ":=" term } "}" }
 * channel := NAME [ "(" var { "," var } ")" ] "{" { member } "}"
 * member  := ("in" | "out" | "ref") path "(" term "," term ")" "==" term  |  "sub" channel
 * path    := NAME { "." NAME | "[" term "]" }
 * </pre>
 * Terms are built from numbers, strings, true, false, nil, variables NAME[:TYPE], calls NAME(...),
 * JSON {"k": t, ...} and lists [t, ...] with the operators || &amp;&amp; == != &lt; &lt;= &gt; &gt;= + - * / and
 * unary - !, lowest precedence first.
 */
public class Parser {
	/**
	 * Type names allowed after a colon in a variable, as in x:Int; any other name makes
	 * parseVariable return null.
	 */
	private static final Map<String, Type> TYPES = Map.of("Int", DataConstraintModel.typeInt,
			"Float", DataConstraintModel.typeFloat, "Str", DataConstraintModel.typeString,
			"Bool", DataConstraintModel.typeBoolean, "List", DataConstraintModel.typeList,
			"Map", DataConstraintModel.typeMap, "Json", DataConstraintModel.typeJson);
	/**
	 * A parsed call whose new symbol equals one of these is given that shared symbol object
	 * instead.
	 */
	private static final List<Symbol> BUILT_INS = List.of(DataConstraintModel.cond, DataConstraintModel.append,
			DataConstraintModel.set, DataConstraintModel.remove, DataConstraintModel.insert,
			DataConstraintModel.delete, DataConstraintModel.addMember);
	/** Binary operators by precedence, lowest first. */
	private static final Symbol[][] OPERATORS = {{DataConstraintModel.or}, {DataConstraintModel.and},
			{DataConstraintModel.eq, DataConstraintModel.neq},
			{DataConstraintModel.lt, DataConstraintModel.le, DataConstraintModel.gt, DataConstraintModel.ge},
			{DataConstraintModel.add, DataConstraintModel.sub}, {DataConstraintModel.mul, DataConstraintModel.div}};

	/**
	 * The term readers take their stream as an argument, so parseTerm can read another stream, but
	 * doParse, parsePath and the member and init readers always use this one.
	 */
	private final TokenStream stream;
	/** The paths of the model being parsed by their texts, so that equal texts share one path. */
	private final Map<String, ResourcePath> paths = new HashMap<>();

	/**
	 * The tokens of the lines added to it, read one by one.
	 */
	public static class TokenStream {
		/**
		 * UNCLOSED_STRING marks a string that reached the end of its line without a closing quote;
		 * readers turn it into ExpectedDoubleQuotation only when they reach it.
		 */
		private enum Kind { NAME, NUMBER, STRING, UNCLOSED_STRING, SYMBOL }
		/**
		 * The line is the 1-based count of lines added when the token was made.
		 */
		private record Token(Kind kind, String text, int line) {}
		/**
		 * Checked before single characters so that := is one token rather than : then =; any other
		 * punctuation becomes a one-character symbol.
		 */
		private static final List<String> TWO_CHAR_SYMBOLS = List.of(":=", "==", "!=", "<=", ">=", "&&", "||");

		private final List<Token> tokens = new ArrayList<>();
		/**
		 * Index of the next unread token; it only moves forward, so there is no backtracking.
		 */
		private int position = 0;
		private int lines = 0;

		/**
		 * Appends the tokens of a line; "//" starts a comment that runs to the end of the line.
		 */
		public void addLine(String line) {
			// Counted before tokenising, so the first line's tokens carry 1 and blank or
			// comment-only lines still advance the count.
			lines++;
			int i = 0;
			while (i < line.length()) {
				char c = line.charAt(i);
				int start = i;
				if (Character.isWhitespace(c)) {
					i++;
				} else if (line.startsWith("//", i)) {
					break;
				} else if (Character.isLetter(c) || c == '_') {
					while (i < line.length() && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i) == '_')) i++;
					// A name starts with a letter or underscore and may go on with digits, so x1
					// is one name but 1x is the number 1 then the name x.
					tokens.add(new Token(Kind.NAME, line.substring(start, i), lines));
				} else if (Character.isDigit(c)) {
					while (i < line.length() && Character.isDigit(line.charAt(i))) i++;
					// A fraction is taken only when a digit follows the dot: 3.5 is one number,
					// while in 3.x the dot is a separate symbol; there is no sign or exponent, a
					// leading minus being read later as unary.
					if (i + 1 < line.length() && line.charAt(i) == '.' && Character.isDigit(line.charAt(i + 1))) {
						for (i++; i < line.length() && Character.isDigit(line.charAt(i)); i++);
					}
					tokens.add(new Token(Kind.NUMBER, line.substring(start, i), lines));
				} else if (c == '"') {
					StringBuilder text = new StringBuilder();
					Kind kind = Kind.UNCLOSED_STRING;
					for (i++; i < line.length(); i++) {
						char d = line.charAt(i);
						if (d == '"') {
							kind = Kind.STRING;
							i++;
							break;
						}
						// A backslash takes the next character as it stands, so \" gives a quote
						// and \n gives n; a backslash ending the line is kept.
						if (d == '\\' && i + 1 < line.length()) d = line.charAt(++i);
						text.append(d);
					}
					tokens.add(new Token(kind, text.toString(), lines));
				} else {
					// The pair is looked up only when a second character exists; in a<=b at the
					// '<' the substring <= matches and i advances by 2.
					i += i + 1 < line.length() && TWO_CHAR_SYMBOLS.contains(line.substring(i, i + 2)) ? 2 : 1;
					tokens.add(new Token(Kind.SYMBOL, line.substring(start, i), lines));
				}
			}
		}

		/** @return the token at the offset from the current one, or null past the end */
		private Token peek(int offset) {
			return position + offset < tokens.size() ? tokens.get(position + offset) : null;
		}

		private Token next() {
			return position < tokens.size() ? tokens.get(position++) : null;
		}

		private boolean atEnd() {
			return position >= tokens.size();
		}

		/** @return the line of the current token, or the last line at the end */
		private int line() {
			// At the end this gives the count of lines added, so errors at end of input report the
			// last line.
			return atEnd() ? lines : tokens.get(position).line;
		}

		private boolean isSymbol(int offset, String symbol) {
			Token token = peek(offset);
			return token != null && token.kind == Kind.SYMBOL && token.text.equals(symbol);
		}

		private boolean isName(String name) {
			Token token = peek(0);
			return token != null && token.kind == Kind.NAME && token.text.equals(name);
		}

		/** Skips the current token if it is the symbol. */
		private boolean accept(String symbol) {
			// Only SYMBOL tokens match, so a string token holding { never counts as a bracket.
			if (!isSymbol(0, symbol)) return false;
			position++;
			return true;
		}
	}

	public Parser(TokenStream stream) {
		this.stream = stream;
	}

	/**
	 * Reads all the lines of the reader.
	 * @throws UncheckedIOException when the reader fails
	 */
	public Parser(BufferedReader reader) {
		// Every line is tokenised here before any parsing, so a read failure comes from the
		// constructor, not from doParse.
		this(new TokenStream());
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				stream.addLine(line);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads a whole model from the parser's stream.
	 */
	public DataTransferModel doParse() throws ExpectedRightBracket, ExpectedChannel, ExpectedChannelName,
			ExpectedLeftCurlyBracket, ExpectedRightCurlyBracket, ExpectedInOrOutOrRefOrSubKeyword,
			ExpectedStateTransition, ExpectedEquals, ExpectedRHSExpression, WrongLHSExpression,
			WrongRHSExpression, ExpectedAssignment, WrongPathExpression, WrongJsonExpression, ExpectedColon,
			ExpectedDoubleQuotation {
		DataTransferModel model = new DataTransferModel();
		// Clearing the interned paths keeps an earlier parse's paths, and so their hierarchies,
		// out of this model.
		paths.clear();
		while (!stream.atEnd()) {
			if (stream.isName("channel")) {
				stream.next();
				DataTransferChannel channel = parseChannel(model);
				// A channel tree with no in or ref member anywhere is filed as an input channel,
				// the rest as ordinary channels.
				if (readsNothing(channel)) {
					model.addInputChannel(channel);
				} else {
					model.addChannel(channel);
				}
			} else if (stream.isName("init")) {
				stream.next();
				parseInit(model);
			} else {
				// Any other token at top level, a stray } included, is reported as a missing
				// channel.
				throw new ExpectedChannel(stream.line());
			}
		}
		return model;
	}

	/**
	 * Reads one term.
	 * @param model not used: terms hold no resource paths
	 * @return the term, or null when no well-formed term starts at the current token
	 */
	public Expression parseTerm(TokenStream stream, DataTransferModel model)
			throws ExpectedRightBracket, WrongJsonExpression, ExpectedColon, ExpectedDoubleQuotation {
		// Level 0 is ||, so the whole operator table applies; tokens after the term are left
		// unread for the caller.
		return parseBinary(stream, 0);
	}

	/** The channel after "channel" or "sub", with its members and sub channels. */
	private DataTransferChannel parseChannel(DataTransferModel model) throws ExpectedRightBracket,
			ExpectedChannelName, ExpectedLeftCurlyBracket, ExpectedRightCurlyBracket,
			ExpectedInOrOutOrRefOrSubKeyword, ExpectedStateTransition, ExpectedEquals, ExpectedRHSExpression,
			WrongPathExpression, WrongJsonExpression, ExpectedColon, ExpectedDoubleQuotation {
		TokenStream.Token name = stream.peek(0);
		if (name == null || name.kind != TokenStream.Kind.NAME) throw new ExpectedChannelName(stream.line());
		stream.next();
		DataTransferChannel channel = new DataTransferChannel(name.text);
		// Each selector must be a variable; a missing one, or a typed one with an unknown type
		// such as x:Foo, is reported as ExpectedRightBracket.
		if (stream.accept("(")) {
			do {
				Variable selector = parseVariable(stream);
				if (selector == null) throw new ExpectedRightBracket(stream.line());
				channel.addSelector(new Selector(selector));
			} while (stream.accept(","));
			if (!stream.accept(")")) throw new ExpectedRightBracket(stream.line());
		}
		if (!stream.accept("{")) throw new ExpectedLeftCurlyBracket(stream.line());
		while (!stream.accept("}")) {
			// Meeting the end, channel or init inside a block means a } is missing; stopping here
			// reports the line of that keyword instead of reading the next block as members.
			if (stream.atEnd() || stream.isName("channel") || stream.isName("init")) {
				throw new ExpectedRightCurlyBracket(stream.line());
			} else if (stream.isName("sub")) {
				stream.next();
				// Sub channels recurse with the same model and path map, so their paths join the
				// model and share hierarchies with the parent's.
				channel.addChild(parseChannel(model));
			} else if (stream.isName("in") || stream.isName("out") || stream.isName("ref")) {
				parseMember(channel, model);
			} else {
				throw new ExpectedInOrOutOrRefOrSubKeyword(stream.line());
			}
		}
		return channel;
	}

	private void parseMember(DataTransferChannel channel, DataTransferModel model) throws ExpectedRightBracket,
			ExpectedStateTransition, ExpectedEquals, ExpectedRHSExpression, WrongPathExpression,
			WrongJsonExpression, ExpectedColon, ExpectedDoubleQuotation {
		// The caller has checked for in, out or ref, so next() is not null here.
		String role = stream.next().text;
		ResourcePath path = parsePath();
		if (path == null) throw new WrongPathExpression(stream.line());
		if (!stream.accept("(")) throw new ExpectedStateTransition(stream.line());
		// The form is role path(cur, message) == next, as in in customers[uid].off(o, update(uid,
		// x)) == x.
		Expression curState = parseBinary(stream, 0);
		// A malformed current state and a missing comma are both reported as
		// ExpectedStateTransition.
		if (curState == null || !stream.accept(",")) throw new ExpectedStateTransition(stream.line());
		Expression message = parseBinary(stream, 0);
		if (message == null) throw new ExpectedStateTransition(stream.line());
		if (!stream.accept(")")) throw new ExpectedRightBracket(stream.line());
		if (!stream.accept("==")) throw new ExpectedEquals(stream.line());
		Expression nextState = parseBinary(stream, 0);
		if (nextState == null) throw new ExpectedRHSExpression(stream.line());
		ChannelMember member = new ChannelMember(path);
		member.getStateTransition().setCurStateExpression(curState);
		member.getStateTransition().setMessageExpression(message);
		member.getStateTransition().setNextStateExpression(nextState);
		if (role.equals("in")) {
			channel.addChannelMemberAsInput(member);
		} else if (role.equals("out")) {
			channel.addChannelMemberAsOutput(member);
		} else {
			channel.addChannelMemberAsReference(member);
		}
		// Registers the path and each prefix, so members bring their parent paths into the model.
		addResourcePath(model, path);
	}

	/** The assignments of an init block, after "init". */
	private void parseInit(DataTransferModel model) throws ExpectedRightBracket, ExpectedLeftCurlyBracket,
			ExpectedRightCurlyBracket, WrongLHSExpression, WrongRHSExpression, ExpectedAssignment,
			WrongJsonExpression, ExpectedColon, ExpectedDoubleQuotation {
		if (!stream.accept("{")) throw new ExpectedLeftCurlyBracket(stream.line());
		while (!stream.accept("}")) {
			if (stream.atEnd() || stream.isName("channel") || stream.isName("init")) {
				throw new ExpectedRightCurlyBracket(stream.line());
			}
			ResourcePath path = parsePath();
			if (path == null) throw new WrongLHSExpression(stream.line());
			if (!stream.accept(":=")) throw new ExpectedAssignment(stream.line());
			Expression value = parseBinary(stream, 0);
			if (value == null) throw new WrongRHSExpression(stream.line());
			// Init paths are interned like member paths, so a later := for the same text replaces
			// the earlier state in the keyed map.
			addResourcePath(model, path);
			model.addInitialState(path, value);
		}
	}

	/** Adds the path and each prefix of it, from the root down. */
	private static void addResourcePath(DataTransferModel model, ResourcePath path) {
		// Recursing before adding puts root first: a.b[x] adds a, then a.b, then a.b[x], skipping
		// any already present.
		if (path.getParent() != null) addResourcePath(model, path.getParent());
		model.addResourcePath(path);
	}

	/**
	 * @return the path, the same object for equal texts; null when the tokens do not form one
	 */
	private ResourcePath parsePath() throws ExpectedRightBracket, WrongJsonExpression, ExpectedColon,
			ExpectedDoubleQuotation {
		// Tokens stay consumed when null is returned; the callers throw at once, so no rewinding
		// is needed.
		TokenStream.Token root = stream.next();
		if (root == null || root.kind != TokenStream.Kind.NAME) return null;
		// ResourcePath(String) makes a fresh hierarchy, so interning keeps one hierarchy per root
		// name within a parse.
		ResourcePath path = paths.computeIfAbsent(root.text, ResourcePath::new);
		while (true) {
			ResourcePath child;
			if (stream.accept(".")) {
				TokenStream.Token name = stream.next();
				if (name == null || name.kind != TokenStream.Kind.NAME) return null;
				// The child constructor reaches the shared hierarchy through getOrCreateChild, so
				// building it before the lookup below does not split hierarchies.
				child = new ResourcePath(path, name.text);
			} else if (stream.accept("[")) {
				Expression param = parseBinary(stream, 0);
				if (param == null || !stream.accept("]")) return null;
				// Parameter levels ask for a child with a null name, so customers[uid] and
				// customers[x] are different paths on one hierarchy level.
				child = new ResourcePath(path, param);
			} else {
				return path;
			}
			// The key is the full text, such as customers[uid].off; when it is known the new child
			// is dropped and the stored object reused.
			path = paths.computeIfAbsent(child.toString(), text -> child);
		}
	}

	/** True when neither the channel nor any of its sub channels has an in or ref member. */
	private static boolean readsNothing(Channel channel) {
		// The cast holds for channels built by parseChannel, whose sub channels are all
		// DataTransferChannel.
		DataTransferChannel dtc = (DataTransferChannel) channel;
		if (!dtc.getInputChannelMembers().isEmpty() || !dtc.getReferenceChannelMembers().isEmpty()) return false;
		for (Channel child: channel.getChildren()) {
			if (!readsNothing(child)) return false;
		}
		return true;
	}

	/** The binary operators of the level and above; null when the term is malformed. */
	private Expression parseBinary(TokenStream stream, int level) throws ExpectedRightBracket, WrongJsonExpression,
			ExpectedColon, ExpectedDoubleQuotation {
		// Past the last level come unary terms. In a + b * c, the + level reads a from the *
		// level, sees +, then reads b * c whole as its right side.
		if (level == OPERATORS.length) return parseUnary(stream);
		Expression left = parseBinary(stream, level + 1);
		// The loop makes operators of one level left-associative: a - b - c becomes (a - b) - c.
		while (left != null) {
			Symbol operator = null;
			for (Symbol symbol: OPERATORS[level]) {
				// Matched by comparing the token's text with each symbol's getName.
				if (stream.isSymbol(0, symbol.getName())) operator = symbol;
			}
			if (operator == null) break;
			stream.next();
			Expression right = parseBinary(stream, level + 1);
			// A missing right operand makes the whole term null, with the operator already
			// consumed.
			if (right == null) return null;
			Term term = new Term(operator);
			term.addChild(left);
			term.addChild(right);
			left = term;
		}
		return left;
	}

	private Expression parseUnary(TokenStream stream) throws ExpectedRightBracket, WrongJsonExpression,
			ExpectedColon, ExpectedDoubleQuotation {
		// The prefixes - and ! bind tighter than any binary operator and may repeat, so -2 * 3
		// reads as (-2) * 3 and --x nests two minus terms.
		Symbol operator = stream.accept("-") ? DataConstraintModel.minus : stream.accept("!") ? DataConstraintModel.neg : null;
		if (operator == null) return parsePrimary(stream);
		Expression operand = parseUnary(stream);
		if (operand == null) return null;
		Term term = new Term(operator);
		term.addChild(operand);
		return term;
	}

	private Expression parsePrimary(TokenStream stream) throws ExpectedRightBracket, WrongJsonExpression,
			ExpectedColon, ExpectedDoubleQuotation {
		TokenStream.Token token = stream.peek(0);
		if (token == null) return null;
		switch (token.kind) {
		case NUMBER:
			stream.next();
			// The text is kept as written and typed by its dot: 2 is Int, 2.5 is Float.
			return new Constant(token.text, token.text.contains(".") ? DataConstraintModel.typeFloat : DataConstraintModel.typeInt);
		case STRING:
			stream.next();
			return new Constant(token.text, DataConstraintModel.typeString);
		case UNCLOSED_STRING:
			throw new ExpectedDoubleQuotation(token.line);
		case NAME:
			if (token.text.equals("true") || token.text.equals("false")) {
				stream.next();
				return new Constant(token.text, DataConstraintModel.typeBoolean);
			} else if (token.text.equals("nil")) {
				stream.next();
				return new Constant("nil");
			} else if (stream.isSymbol(1, "(")) {
				return parseCall(stream);
			}
			return parseVariable(stream);
		default:
			if (stream.accept("(")) {
				Expression term = parseBinary(stream, 0);
				// A well-formed inner term without ) throws, while a malformed one returns null
				// without checking the bracket.
				if (term != null && !stream.accept(")")) throw new ExpectedRightBracket(stream.line());
				return term;
			} else if (stream.accept("[")) {
				ListTerm list = new ListTerm();
				List<Expression> elements = parseList(stream, "]");
				if (elements == null) return null;
				elements.forEach(list::append);
				return list;
			} else if (stream.accept("{")) {
				return parseJson(stream);
			}
			// Any other symbol, such as ) or ,, cannot start a term; null lets the caller pick its
			// error.
			return null;
		}
	}

	/** NAME(args): a built-in symbol when one has that name and arity, else a new symbol. */
	private Expression parseCall(TokenStream stream) throws ExpectedRightBracket, WrongJsonExpression,
			ExpectedColon, ExpectedDoubleQuotation {
		String name = stream.next().text;
		// Skips the ( that parsePrimary saw through isSymbol(1, "(").
		stream.next();
		List<Expression> args = parseList(stream, ")");
		if (args == null) return null;
		// Arity is the number of arguments, so f() gives arity 0.
		Symbol symbol = new Symbol(name, args.size());
		for (Symbol builtIn: BUILT_INS) {
			if (builtIn.equals(symbol)) symbol = builtIn;
		}
		return new Term(symbol, args);
	}

	/**
	 * The terms separated by commas after an opening bracket, and the closing bracket.
	 * @return the terms, or null when one is malformed
	 */
	private List<Expression> parseList(TokenStream stream, String closing) throws ExpectedRightBracket,
			WrongJsonExpression, ExpectedColon, ExpectedDoubleQuotation {
		List<Expression> terms = new ArrayList<>();
		// Empty brackets give an empty list.
		if (stream.accept(closing)) return terms;
		do {
			Expression term = parseBinary(stream, 0);
			if (term == null) return null;
			terms.add(term);
		} while (stream.accept(","));
		// A missing closer is ExpectedRightBracket whether it is ) or ].
		if (!stream.accept(closing)) throw new ExpectedRightBracket(stream.line());
		return terms;
	}

	/** The members of a JSON term after its "{", and the "}". */
	private JsonTerm parseJson(TokenStream stream) throws WrongJsonExpression, ExpectedColon,
			ExpectedDoubleQuotation, ExpectedRightBracket {
		JsonTerm json = new JsonTerm();
		if (stream.accept("}")) return json;
		do {
			TokenStream.Token key = stream.next();
			if (key == null) throw new WrongJsonExpression(stream.line());
			// Keys must be quoted strings: {a: 1} and {1: 2} give ExpectedDoubleQuotation, while a
			// symbol key gives WrongJsonExpression.
			if (key.kind == TokenStream.Kind.NAME || key.kind == TokenStream.Kind.NUMBER
					|| key.kind == TokenStream.Kind.UNCLOSED_STRING) throw new ExpectedDoubleQuotation(key.line);
			if (key.kind != TokenStream.Kind.STRING) throw new WrongJsonExpression(key.line);
			if (!stream.accept(":")) throw new ExpectedColon(stream.line());
			Expression value = parseBinary(stream, 0);
			if (value == null) throw new WrongJsonExpression(stream.line());
			json.addMember(key.text, value);
		} while (stream.accept(","));
		if (!stream.accept("}")) throw new WrongJsonExpression(stream.line());
		return json;
	}

	/** NAME [":" TYPE]; null when the tokens do not form one. */
	private static Variable parseVariable(TokenStream stream) {
		TokenStream.Token name = stream.next();
		if (name == null || name.kind != TokenStream.Kind.NAME) return null;
		// Without a colon the variable has no type.
		if (!stream.accept(":")) return new Variable(name.text);
		TokenStream.Token type = stream.next();
		Type t = type != null && type.kind == TokenStream.Kind.NAME ? TYPES.get(type.text) : null;
		// An unknown type name gives null after the colon and type token have already been
		// consumed.
		return t == null ? null : new Variable(name.text, t);
	}
}
