/*
 * Stores one family member's profile as an ActiveAndroid row in table FamilyMember. Every column
 * is text, including age, height and weight, and the fields are public for direct access.
 */
package com.brilevan.ucanwell.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "FamilyMember")
public class FamilyMember extends Model implements Serializable {
    @Column(name = "uid")
	public String uid;
	
	@Column(name = "sex")
	public String sex;
	
	@Column(name = "age")
	public String age;
	
	@Column(name = "height")
	public String height;
	
	@Column(name = "weight")
	public String weight;
	
	@Column(name = "relationship")
	public String relationship;
	

}
