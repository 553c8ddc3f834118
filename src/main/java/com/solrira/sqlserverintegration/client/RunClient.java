/*
 * Fetches call details for one day and prints each row's nine values, with the third printed value
 * taken from query column 4 and the eighth from column 3.
 */
package com.solrira.sqlserverintegration.client;

import com.solrira.sqlserverintegration.rci.CallDetails;

import java.util.Arrays;
import java.util.List;

public class RunClient {

	public static void main(String[] args) {
		String start = "2020-03-18 00:00:00";
		String end = "2020-03-19 00:00:00";
		List<Object[]> res = CallDetails.getDataDay(start, end, Arrays.asList(1, 2, 4, 5, 8, 6, 7, 3,9));
		for(Object[] elem: res) {
			System.out.println(elem[0]+" - "+elem[1]+" - "+elem[2]+" - "+elem[3]+" - "+elem[4]+" - "+elem[5]+" - "+elem[6]+" - "+elem[7]+" - "+elem[8]);
		}
	}
}
