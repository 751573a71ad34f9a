/*
 * Parses the model file models/POS2.model into a DataTransferModel and asserts that
 * Validation.checkUpdateConflict returns true for it. A parser exception, a missing file or a
 * false result from the check fails the test.
 */
package tests;

import algorithms.Validation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import models.dataFlowModel.DataTransferModel;

import org.junit.Assert;
import org.junit.Test;

import parser.Parser;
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

public class UpdateConflictCheckTest {

	@Test
	public void test() {
		// The relative path is resolved against the working directory of the test run, so the test
		// must start from the folder that contains models.
		File file = new File("models/POS2.model");
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			Parser parser = new Parser(reader);
			try {
				// The conflict check runs only if the whole file parses; any parse exception fails
				// the test.
				DataTransferModel model = parser.doParse();
				Assert.assertTrue(Validation.checkUpdateConflict(model));
			} catch (ExpectedRightBracket | ExpectedChannel | ExpectedChannelName
					| ExpectedLeftCurlyBracket | ExpectedRightCurlyBracket
					| ExpectedInOrOutOrRefOrSubKeyword | ExpectedStateTransition
					| ExpectedEquals | ExpectedRHSExpression | WrongLHSExpression
					| WrongRHSExpression | ExpectedAssignment | WrongPathExpression 
					| WrongJsonExpression | ExpectedColon | ExpectedDoubleQuotation e) {
				throw new AssertionError(e);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		
	}

}
