/*
 * Builds int arrays of random coordinates, each row value below height and each column value below
 * width. The float version fills two pairs, the int version one, and the fifth slot stays 0.
 */
package net.renrira.smail.view;

public class RandomPoints {
	public static int[] randomPoint(float width,float height){
		int[] points={0,0,0,0,0};
		for(int i=0;i<4;i+=2){
			points[i]=(int) (Math.random()*height);
			points[i+1]=(int) (Math.random()*width);
		}
		return points;
	}
	public static int[] randomPoint(int width,int height){
		int[] points={0,0,0,0,0};
			points[0]=(int) (Math.random()*height);
			points[1]=(int) (Math.random()*width);
		return points;
	}
}
