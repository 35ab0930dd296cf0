/*
 * Loads per-allele counts for one region from a bundled CSV report, then rewrites a tab-separated
 * file so each cell holding a slash-separated allele list becomes one allele: either the first, or
 * in random mode one drawn with weight proportional to its count. loadReport must fill the static
 * counts map before writeNewFile runs, and resolve calls them in that order. convertCell tallies
 * ambiguity into static counters, which writeNewFile prints and then zeroes.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

public class Resolver {
	
	/**
	 * The counts of the region that loadReport read last.
	 */
	static Map<String, Integer> counts = new HashMap<String, Integer>();
	/**
	 * Keeps rows whose column 1, trimmed and lower-cased, equals the region, and maps column 0 to
	 * the integer in column 5.
	 */
	static void loadReport(String region) throws Exception{
		String file = "/files/allelereport.csv";
		region = region.trim().toLowerCase();
		counts.clear();
		
		BufferedReader br =
                new BufferedReader(new InputStreamReader(MainPanel.instance.getClass().getResourceAsStream(file)));

		while (true){
			String line = br.readLine();
			if (line == null)break;
			String [] cells = line.split(",");
			String allele = cells[0];
			String reg = cells[1];
			String countString = cells[5].trim();
			reg = reg.trim().toLowerCase();
			if(!reg.equals(region))continue;
			int count = Integer.parseInt(countString);
			counts.put(allele,count);
		}
		br.close();
	}
	
	static String convertCell(String input,boolean isRandom){
		String [] alleles = input.split("/");
		int [] size = new int[alleles.length];
		int total = 0;
		Set<String> usedAlleles = new TreeSet<String> ();
		int alts = 0;
		for (int i = 0 ; i < alleles.length ; i++){
			alleles[i] = alleles[i].trim().toUpperCase();
			String [] parts = alleles[i].split(":");
			// A*01:01:01 becomes A*01:01, which is both the lookup key and the returned name.
			if(parts.length > 2){
				alleles[i] = parts[0]+":"+parts[1];
			}
			if (counts.containsKey(alleles[i])){
				size[i] = counts.get(alleles[i]);
				// A repeated allele adds no weight and is not counted again as an alternative.
				if(usedAlleles.contains(alleles[i])){
					size[i] = 0;
				}else{
					alts++;
				}
				usedAlleles.add(alleles[i]);
				total += size[i];
				
			}
		}
		
		int position = (int)(Math.random()*total); // Random position from 0 to total - 1
		int curPos = 0;
		// find position in list
		int i = 0;
		// With counts 30 and 10, positions 0 to 29 pick index 0 and positions 30 to 39 pick index
		// 1; entries absent from counts have size 0.
		for( i = 0 ; i < alleles.length; i++){
			curPos += size[i];
			if(curPos > position)break;
		}
		// With no entry in counts, total is 0, the loop never breaks, and index 0 is used.
		if(i >= alleles.length){
			i  = 0;//error
		}
		if(alts < 2){
			noAmbig++;
		}else{
			ambig++;
			if(i==0){
				firstCount++;
			}
		}
		if(!isRandom){
			return alleles[0];
		}
		return alleles[i];
	}
	
	static int ambig = 0;
	static int noAmbig = 0;
	static int firstCount= 0;
	
	public static int getCount(String allele){
		if(counts.containsKey(allele))return counts.get(allele);
		return 0 ;
	}

	public static String resolve(String filename,String region,boolean isRandom){
		try {
			loadReport(region);
		    return writeNewFile(filename,isRandom);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,"An error occured "+e.getMessage());
			e.printStackTrace();
		}
		return "";
	}
	public static String writeNewFile(String filename,boolean isRandom) throws Exception{
		String output;
		// Takes the name before the first _afnd, so sample_afnd.txt yields
		// sample_resolved_first_afnd.txt.
		output = filename.split("_afnd")[0] +"_resolved_first_afnd.txt";
		if(isRandom){
			output = filename.split("_afnd")[0] +"_resolved_random_afnd.txt";
		}
		BufferedReader br =
                new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
		
		try (PrintWriter out = new PrintWriter(output)) {
		while (true){
			String line = br.readLine();
			if (line == null)break;
			String [] cells = line.split("\t");
			StringBuffer newLine = new StringBuffer();
			// Only cells containing a slash change; every cell, including the last, is followed by
			// a tab.
			for (int i = 0 ; i < cells.length ; i++){
				String cell = cells[i];
				if(cell.contains("/")){
					cell = convertCell(cell,isRandom);
				}
				newLine.append(cell);
				newLine.append("\t");
			}
			newLine.append("\n");
			out.write(newLine.toString());
		}
		out.close();
		} finally {
		br.close();
		}
		JOptionPane.showMessageDialog(null,"Resolved to "+output);
		System.err.println("total = "+(ambig+noAmbig));
		System.err.println("ambig = "+ambig);
		System.err.println("first = "+firstCount);
		System.err.println("first% = "+(firstCount+0.0)/ambig);
		ambig = 0;
		noAmbig = 0;
		firstCount = 0;
		return output;
	}
}
