package com.normerex.tacticalnavigation;

//The class below is just a trick to trigger data binding libraries
public class DataBindingTriggerClass {
}
