package com.evnonex.driversed.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Stats {
	double[] data;
	int size;   

	public Stats(double[] data) {
		this.data = data;
		size = data.length;
	}   

	/** Returns the average. */
	double mean() {
		double sum = 0.0;
		for(double a : data)
			sum += a;
		return sum/size;
	}

	/** Returns the median. */
	public double median() {
        Arrays.sort(data); // sorts the data in place, so calling .median() modifies it.
        double median = 0.0;
		if (data.length % 2 == 0)
			median = (data[data.length / 2] + data[data.length / 2 - 1]) / 2;
		else
			median = data[data.length / 2];

        return median;
	}

	double variance() {
		double mean = mean();
		double temp = 0;
		for(double a :data)
			temp += (mean-a)*(mean-a);
		return temp/(size-1);
	}

	double sdev() {
		return Math.sqrt(variance());
	}

	List<Double> outliers() {
		List<Double> list = new ArrayList<Double>();
		double mean = mean();
		for(double a: data)
			Math.abs(a-mean);
		
		return list;
	}	
	
	public double numberOfStdDevsFromMean(double val) {
		return Math.abs((this.mean() - val) / this.sdev());
	}
	
	public boolean possibleOutlier(double val) {
		if (size < 5) {
			return false;
		}
		if (numberOfStdDevsFromMean(val) > 1.5) {
			return true;
		}
		return false;
	}

	public static void main(String[] args) {
		// create an array of the input: these are strings, so let's parse them...
		//   - if there's too few entries, tell the user it's wrong.
		//   - if conversion failed, tell them it's wrong.

		// the point here is to say ... are any of the entered x values surprising or outside the usual?
		if (args.length < 3) {
			System.out.println("usage: Stats x0 x1 x2 ...");
			return;
		}

		double[] data = new double[args.length];
		try 
			{
				for(int i=0; i<args.length; i++)
					data[i] = Double.parseDouble(args[i]);

				Stats stats = new Stats(data);
				System.out.println("inputs   = " + Arrays.asList(args));
				System.out.println("mean     = " + stats.mean());
				System.out.println("median   = " + stats.median());
				System.out.println("variance = " + stats.variance());
				System.out.println("sdev     = " + stats.sdev());

				for (int i=0; i<args.length; i++) {
					System.out.format( "val = %5.2f  # of sdev from mean: %5.2f %s%n"
							, data[i]
							, stats.numberOfStdDevsFromMean(data[i])
							, ( stats.possibleOutlier(data[i]) ? "<---- this one appears to be an outlier!" : "" )
					);
				}
			}
		catch(Throwable e)
			{
				System.out.println("Stats only works on numbers. Please try again.");
			}
	}
}
